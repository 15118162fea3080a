/*
 * Wraps Flurry event logging and Facebook app activation behind one object. init must run first,
 * using the app instance and the flavor's Flurry key. Every logging method returns immediately
 * when Constants.IS_DEBUG is set, so debug builds send no events, while init and setUserId do not
 * check it. Vararg overloads take alternating key and value arguments, which are flattened into a
 * string map before logging.
 */
package com.veldalix.app.misc

import android.content.Intent

import com.veldalix.AppBase
import com.veldalix.Constants
import com.veldalix.app.ui.activity.BaseActivity
import com.veldalix.app.ui.notifications.CanceledNotificationsReceiver
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.flurry.android.FlurryAgent

import java.util.Collections

object AnalyticsTracker {
    /**
     * Resolved on first access in init, so AppBase.instance must exist by then.
     */
    val app: AppBase by lazy { AppBase.instance }

    fun init() {
        FlurryAgent.setLogEnabled(Constants.IS_DEBUG)
        FlurryAgent.init(app, AppBase.flavor.flurryKey)

        // Facebook
        FacebookSdk.sdkInitialize(app.applicationContext)
        AppEventsLogger.activateApp(app)
    }

    fun reportScreenView(screenName: String, params: Map<String, String> = Collections.emptyMap()) {
        if (Constants.IS_DEBUG) return
        FlurryAgent.onPageView()
        FlurryAgent.logEvent("Screen: $screenName", params)
    }

    fun reportCommunityView(community: String, params: Map<String, String> = Collections.emptyMap()) {
        if (Constants.IS_DEBUG) return
        FlurryAgent.onPageView()
        FlurryAgent.logEvent("Screen: community $community", params)
    }

    private fun params2map(params: Array<out Any?>) = hashMapOf<String, String>().apply {
        // Expects an even argument count: even indexes become keys and the next item their value,
        // with nulls turned into "undefined". For example, ("a", 1, "b", null) gives {a=1,
        // b=undefined}, and a repeated key keeps its last value.
        for (i in 0..params.lastIndex step 2) put(params[i].or("undefined").toString(), params[i + 1].or("undefined").toString())
    }

    /**
     * Overload for callers passing inline pairs instead of a prebuilt map.
     */
    fun reportScreenView(screenName: String, vararg params: Any?) {
        if (Constants.IS_DEBUG) return
        reportScreenView(screenName, params2map(params))
    }

    fun reportScreenLeft(screenName: String) {
        if (Constants.IS_DEBUG) return
        FlurryAgent.endTimedEvent(screenName)
    }

    fun sendEvent(eventName: String, vararg params: Any?) {
        if (Constants.IS_DEBUG) return
        FlurryAgent.logEvent(eventName, params2map(params))
    }

    private fun sendNotificationEvent(actionName: String, intent: Intent) {
        // A dismissed notification names its activity in an extra; otherwise the component's class is
        // read, and with no component set, activityClass is sent as the string "null".
        val activityClass = intent.getStringExtra(CanceledNotificationsReceiver.EXTRA_NOTIFICATION_CLASSNAME)
                ?: intent.component?.simpleClassName
        // A missing notification type is reported as an empty string.
        sendEvent(actionName,
                "notificationType", intent.getStringExtra(BaseActivity.EXTRA_NOTIFICATION_TYPE).or(""),
                "activityClass", activityClass.toString()
        )
    }

    /**
     * Logs the intent's type and activity under "Notification canceled".
     */
    fun sendNotificationCanceled(intent: Intent) = sendNotificationEvent("Notification canceled", intent)

    /**
     * Same payload as the canceled event, under "Notification opened".
     */
    fun sendNotificationOpenedApp(intent: Intent) = sendNotificationEvent("Notification opened", intent)

    fun setUserId(id: String) = FlurryAgent.setUserId(id)
}
