/*
 * Holds a nullable list of interest ids for an update request.
 */
package com.veldalix.app.services.v1

data class RequestUpdateInterests(
        val interestIds: List<String>? = null
)
