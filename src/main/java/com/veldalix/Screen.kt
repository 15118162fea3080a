package com.veldalix

/**
 * Which screen of the app is shown, and with whom the open chat is. Screens set it on resume and
 * clear it with leftScreen on pause; pushes read it from other threads.
 */
object Screen {
    private const val CHAT = "chat"
    private const val PROFILE = "profile"

    /**
     * Name of the screen shown; empty when none of the app's screens is shown.
     */
    @Volatile var name: String = ""

    /**
     * Companion of the open chat; empty when no chat is open or its companion is not known yet.
     */
    @Volatile private var chatWith: String = ""

    fun leftScreen() {
        name = ""
        chatWith = ""
    }

    fun setProfile(id: String) {
        name = PROFILE
    }

    /**
     * An empty id only clears the companion: chats call it so on resume while the companion's
     * profile is still loading, and on pause after leftScreen.
     */
    fun setChatWith(id: String) {
        chatWith = id
        if (id.isNotEmpty()) name = CHAT
    }

    /**
     * True while no chat companion is set, so a chat that learns its companion late may set it.
     */
    fun isInChatUndefined(): Boolean = chatWith.isEmpty()

    fun isInChatWith(userId: String): Boolean = userId.isNotEmpty() && chatWith == userId

    fun isAppShown(): Boolean = name.isNotEmpty()
}
