/*
 * Wraps one user's basic profile as a response result.
 */
package com.veldalix.app.services.v1

class ResponseUser constructor(val profile: BasicProfile) : ResponseResult
