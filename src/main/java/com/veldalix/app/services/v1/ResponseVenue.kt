/*
 * Wraps a single venue as a response result.
 */
package com.veldalix.app.services.v1

class ResponseVenue constructor(val venue: Venue) : ResponseResult
