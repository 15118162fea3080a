/*
 * Groups community topics and communities, both empty by default, with an optional support user
 * profile.
 */
package com.veldalix.app.services.v1

class ResponseCommunities(
        var topics: List<CommunityTopic> = ArrayList(),
        var communities: List<CommunityEntity> = ArrayList(),
        var communitySupportUser:BasicProfile? = null
) : ResponseResult
