/*
 * Build-flavor contract supplying keys, endpoint and UI choices; AnalyticsTracker reads flurryKey
 * through AppBase.flavor.
 */
package com.veldalix.app.misc

import com.veldalix.app.ui.activity.BaseMainActivity

interface FlavorInterface {
    val apiEndpoint: String
    val flurryKey: String
    val appsFlyerKey: String
    val GCMSenderId: String

    fun getMainActivity(): Class<out BaseMainActivity>

    val mainScreenName: String
    val unreadMessagesSmallIconId: Int
}
