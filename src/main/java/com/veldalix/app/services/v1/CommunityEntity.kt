/*
 * A serializable community record whose fields all have defaults except status and state, which
 * callers must always supply.
 */
package com.veldalix.app.services.v1

import java.io.Serializable

data class CommunityEntity(
    var id: String = "",
    var name: String = "",
    val topicIds: List<String> = ArrayList(0),
    var mine: Boolean = false,
    var pending: Boolean = false,
    var distance: Int? = null,
    var logo: String = "",
    var logoBig: String = "",
    var managerId: String = "",
    var status: String,
    var state: String,
    var unreadDialogsCount: Int? = null
) : Serializable
