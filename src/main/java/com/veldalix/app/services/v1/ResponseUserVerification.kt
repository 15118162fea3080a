/*
 * Holds community id plus community and admin status strings as a response result.
 */
package com.veldalix.app.services.v1

class ResponseUserVerification(val communityId: String = "", val communityStatus: String = "", val adminStatus: String = "") : ResponseResult
