/*
 * Carries an error message and status code, plus optional user-facing message and exception text.
 */
package com.veldalix.app.services.v1

data class ResponseError(val message: String, val status: Int, val userMessage: String? = null, val exception: String? = null)
