/*
 * Dialog entry that adds a message count to SimpleDialogItem and keeps the profile as a field.
 */
package com.veldalix.app.services.v1

/**
 * Arguments go to the superclass in a different order from this constructor: user, id,
 * lastMessage, userIds, unreadCount, communityId.
 */
class DialogItem(
    id: String,
    lastMessage: UserMessage,
    val user: BasicProfile,
    val count: Int,
    unreadCount: Int,
    communityId: String? = null,
    userIds: List<String> = ArrayList()
) : SimpleDialogItem(
    user,
    id,
    lastMessage,
    userIds,
    unreadCount,
    communityId
)
