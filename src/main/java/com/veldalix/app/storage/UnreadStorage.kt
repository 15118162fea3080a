package com.veldalix.app.storage

import com.veldalix.app.services.v1.UserMessage

/**
 * Messages not yet read, by sender id; notifications list them.
 */
object UnreadStorage : Cache<UnreadStorage.UnreadCollection>("unread") {
    override val className: Class<UnreadCollection> = UnreadCollection::class.java
    override val defaultValue = UnreadCollection()

    class UnreadMessages(
        var msgs: MutableList<UserMessage> = ArrayList()
    )

    class UnreadCollection : HashMap<String, UnreadMessages>() {}

    /**
     * Appends to the sender's (userId1) messages and saves.
     */
    fun newMessage(message: UserMessage) {
        data.getOrPut(message.userId1) { UnreadMessages() }.msgs.add(message)
        save()
    }

    /**
     * Drops every unread message of that user and saves.
     */
    fun reset(userId: String) {
        data.remove(userId)
        save()
    }
}
