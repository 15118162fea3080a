/*
 * Wraps a plain list of interest id strings as a response result.
 */
package com.veldalix.app.services.v1

class ResponseInterestIds(val interestIds: List<String>) : ResponseResult
