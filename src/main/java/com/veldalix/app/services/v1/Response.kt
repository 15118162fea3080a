/*
 * Pairs a typed result with an optional error, and a response counts as a success exactly when
 * that error is null.
 */
package com.veldalix.app.services.v1

data class Response<T: ResponseResult>(
        val error: ResponseError?,
        val result: T
) {

    val isSuccess: Boolean
        get() = error == null

    val isError: Boolean
        get() = error != null

}
