/*
 * Wraps a nullable interest list; a null list gives an empty list of ids.
 */
package com.veldalix.app.services.v1

class ResponseInterests constructor(val interests: List<Interest>?) : ResponseResult {
    fun getInterestIds() = (interests ?: emptyList()).map { it.id }
}
