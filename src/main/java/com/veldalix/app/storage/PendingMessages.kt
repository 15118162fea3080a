/*
 * Keeps one pending text per user ID in private shared preferences; pull reads that text and then
 * clears it by storing an empty string.
 */
package com.veldalix.app.storage

import android.content.Context
import com.veldalix.AppBase
import vc.rux.kotan.edit

object PendingMessages {
    private val sharedPrefs = AppBase.instance.getSharedPreferences(
        "pendingMessages",
        Context.MODE_PRIVATE
    )

    /**
     * Returns an empty string when nothing is stored for the ID.
     */
    fun get(userId: String) = sharedPrefs.getString(userId, "")

    fun set(userId: String, text: String) {
        sharedPrefs.edit {
            it.putString(userId, text)
        }
    }

    fun reset(userId: String) {
        set(userId, "")
    }

    fun pull(userId: String): String {
        return get(userId = userId).apply {
            reset(userId)
        }
    }
}
