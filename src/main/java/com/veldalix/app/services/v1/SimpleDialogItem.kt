/*
 * Open, mutable dialog record that can be subclassed and changed after creation.
 */
package com.veldalix.app.services.v1

/**
 * lastMessage is the only parameter without a default, so every caller must supply it.
 */
open class SimpleDialogItem constructor(var userProfile: BasicProfile? = null,
                                        var id: String = "",
                                        var lastMessage: UserMessage,
                                        var userIds: List<String> = arrayListOf(),
                                        var unreadCount: Int = 0,
                                        var communityId: String? = null)
