/*
 * Push payload that wraps a UserMessage and exposes its userId1.
 */
package com.veldalix.app.services.v1

class PushNewMessage(val message: UserMessage) : PushBase() {
    val userId: String get() = message.userId1

    companion object {
        const val type = "message"
    }
}
