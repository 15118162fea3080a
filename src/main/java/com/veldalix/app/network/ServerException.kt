/*
 * Wraps a server error response as an exception whose message prefers userMessage, then message;
 * humanMessage adds a fixed fallback.
 */
package com.veldalix.app.network

import com.veldalix.app.services.v1.ResponseError

class ServerException(val error: ResponseError, val exception: Exception?)
    : Exception(error.userMessage ?: error.message, exception) {

    val humanMessage: String
        get() = error.userMessage
            ?: error.message
            ?: "Undefined remote error"
}
