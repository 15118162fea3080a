/*
 * Pairs a login token with the user's basic profile as a response result.
 */
package com.veldalix.app.services.v1

class ResponseLogin constructor(val token: String, val profile: BasicProfile) : ResponseResult
