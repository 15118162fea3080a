/*
 * Holds mutable extra profile data (likes, last activity and common communities), with lists
 * defaulting to empty and activity to null.
 */
package com.veldalix.app.services.v1

class ResponseExtraUserInfo constructor(var likes: List<String> = arrayListOf(),
                                        var lastActivity: Long? = null,
                                        var commonCommunities: List<CommunityEntity> = arrayListOf())
    : ResponseResult
