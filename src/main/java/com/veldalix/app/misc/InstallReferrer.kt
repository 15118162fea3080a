/*
 * Stores the referrer extra of an incoming broadcast in the app config and reports a tracking
 * event when it is non-empty.
 */
package com.veldalix.app.misc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.veldalix.AppBase

class InstallReferrer : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra yields an empty string, and "a=1&b=2" becomes "a=1,b=2".
        val referrer = (intent.extras?.getString("referrer") ?: "")
            .replace('&', ',')

        Log.i(this::class.java.simpleName, "Refer: $referrer")
        AppBase.config.installCampaign = referrer
        if (referrer.isNotEmpty())
            AnalyticsTracker.sendEvent("tracked_install", "campaign", referrer)
    }
}
