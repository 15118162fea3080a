/*
 * Wraps a list of user messages as a response result.
 */
package com.veldalix.app.services.v1

class ResponseMessages(val messages: List<UserMessage>) : ResponseResult
