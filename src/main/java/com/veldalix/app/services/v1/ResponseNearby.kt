/*
 * Wraps a list of basic profiles, named people, as a response result.
 */
package com.veldalix.app.services.v1

class ResponseNearby constructor(val people: List<BasicProfile>) : ResponseResult
