/*
 * Boolean result response whose companion holds shared success and fail instances for reuse.
 */
package com.veldalix.app.services.v1

class ResponseOk constructor(val result: Boolean) : ResponseResult {
    companion object {
        val success = ResponseOk(true)
        val fail = ResponseOk(false)
    }
}
