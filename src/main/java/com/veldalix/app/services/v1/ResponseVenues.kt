/*
 * Wraps a list of venues as a response result.
 */
package com.veldalix.app.services.v1

class ResponseVenues constructor(val venues: List<Venue>) : ResponseResult
