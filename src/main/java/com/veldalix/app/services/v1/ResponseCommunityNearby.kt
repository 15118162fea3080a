/*
 * Lists nearby people together with the community manager, both empty by default.
 */
package com.veldalix.app.services.v1

class ResponseCommunityNearby(
        val people: List<BasicProfile> = ArrayList(),
        val manager: BasicProfile = BasicProfile.EMPTY
) : ResponseResult
