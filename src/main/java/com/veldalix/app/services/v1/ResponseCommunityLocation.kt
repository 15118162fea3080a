/*
 * Reports the outcome of a community location request as a single boolean.
 */
package com.veldalix.app.services.v1

class ResponseCommunityLocation(
        val result: Boolean
) : ResponseResult
