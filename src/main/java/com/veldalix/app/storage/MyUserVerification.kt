/*
 * Stores one ResponseUserVerification through Cache. set saves it, and get calls reload instead of
 * returning the data already held in memory.
 */
package com.veldalix.app.storage

import com.veldalix.app.services.v1.ResponseUserVerification

object MyUserVerification : Cache<ResponseUserVerification>("ResponseUserVerification") {
    override val defaultValue: ResponseUserVerification = ResponseUserVerification()
    override val className: Class<ResponseUserVerification> = ResponseUserVerification::class.java

    fun set(responseUserVerification: ResponseUserVerification) {
        return save(responseUserVerification)
    }

    fun get(): ResponseUserVerification {
        return reload()
    }
}
