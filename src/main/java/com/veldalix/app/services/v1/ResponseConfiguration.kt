/*
 * Holds optional minimum and maximum interest counts, and the two excuse getters return those same
 * two values.
 */
package com.veldalix.app.services.v1

class ResponseConfiguration(
        val minInterests: Int?,
        val maxInterests: Int?
) : ResponseResult {

    val minExcuses: Int?
        get() = minInterests

    val maxExcuses: Int?
        get() = maxInterests

}
