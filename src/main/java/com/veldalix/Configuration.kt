/*
 * Keeps user settings in the "userSettings" preferences through property delegates; haveAuth needs
 * both a non-empty appToken and a cached profile.
 */
package com.veldalix

import android.text.format.DateUtils
import com.veldalix.app.storage.MyProfile
import vc.rux.kotan.Preferences

object Configuration : Preferences(AppBase.instance, "userSettings") {
    var fbToken: String by StringValue("")
    var fbId: String by StringValue("")
    var appToken: String by StringValue("")
    /**
     * The default is 600,000 ms, which is ten minutes.
     */
    var minNotificationTime: Long by LongValue(DateUtils.MINUTE_IN_MILLIS * 10)
    var installCampaign: String by StringValue("")

    val haveAuth: Boolean get() = appToken.isNotEmpty() && MyProfile.isCached

}
