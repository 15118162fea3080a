/*
 * Wraps a list of greet messages as a response result.
 */
package com.veldalix.app.services.v1

class ResponseGreets constructor(val greets: List<GreetMessage>) : ResponseResult
