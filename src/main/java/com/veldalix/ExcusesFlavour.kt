/*
 * Supplies this build's settings through FlavorInterface. These are the server address,
 * MainActivity as the main activity class, "main" as the main screen name and the system chat icon
 * for unread messages. The server address is read again on every access.
 */
package com.veldalix

import com.veldalix.app.misc.FlavorInterface
import com.veldalix.app.ui.activity.BaseMainActivity
import com.veldalix.app.ui.activity.MainActivity

object ExcusesFlavour : FlavorInterface {
    /**
     * The server address is a setting: the system property "veldalix.apiEndpoint", loopback by
     * default.
     */
    override val apiEndpoint: String
        get() = System.getProperty("veldalix.apiEndpoint") ?: "http://127.0.0.1:8080"

    override val flurryKey: String = ""
    override val appsFlyerKey: String = ""
    override val GCMSenderId: String = ""

    /**
     * The out-projected return type requires the class to extend BaseMainActivity.
     */
    override fun getMainActivity(): Class<out BaseMainActivity> = MainActivity::class.java

    override val mainScreenName: String = "main"
    override val unreadMessagesSmallIconId: Int = android.R.drawable.stat_notify_chat
}
