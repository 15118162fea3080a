/*
 * Wraps a single user message as a response result.
 */
package com.veldalix.app.services.v1

class ResponseMessage(val message: UserMessage) : ResponseResult
