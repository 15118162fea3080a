/*
 * Holds the result of joining a community: an optional manager, a dialog id and a list of
 * messages.
 */
package com.veldalix.app.services.v1

class ResponseCommunityJoin(
        val manager: BasicProfile? = null,
        val dialogId: String = "",
        val messages: List<UserMessage> = ArrayList()
) : ResponseResult
