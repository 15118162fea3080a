/*
 * Holds a community's HTML text and its manager, both defaulting to empty values.
 */
package com.veldalix.app.services.v1

class ResponseCommunityInfo(
        val htmlData: String = "",
        val manager: BasicProfile = BasicProfile.EMPTY
) : ResponseResult
