/*
 * Wraps the facebookLikes list of strings as a response result.
 */
package com.veldalix.app.services.v1

class ResponseLikes constructor(val facebookLikes: List<String>) : ResponseResult
