/*
 * Reports dismissed notifications to analytics. Notification builders call pendingIntent with the
 * intent their notification opens, and it copies that intent's notification type and the target
 * activity's class name into a broadcast to this receiver, which the system fires when the user
 * swipes the notification away. onReceive forwards that broadcast intent to AnalyticsTracker
 * unless the type is missing or empty.
 */
package com.veldalix.app.ui.notifications

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.veldalix.app.misc.AnalyticsTracker
import com.veldalix.app.misc.simpleClassName
import com.veldalix.app.ui.activity.BaseActivity

class CanceledNotificationsReceiver : BroadcastReceiver() {

    val TAG = javaClass.simpleName


    companion object {
        val EXTRA_NOTIFICATION_CLASSNAME = "activityClassName"

        fun intent(ctx: Context, activityIntent: Intent) = Intent(ctx, CanceledNotificationsReceiver::class.java)
                .putExtra(BaseActivity.EXTRA_NOTIFICATION_TYPE, activityIntent.getStringExtra(BaseActivity.EXTRA_NOTIFICATION_TYPE))
                .putExtra(EXTRA_NOTIFICATION_CLASSNAME, activityIntent.component!!.simpleClassName)

        /**
         * The request code is the type's hash, so notifications of one type share one
         * PendingIntent and FLAG_UPDATE_CURRENT replaces its extras; a null type hashes to 0.
         */
        fun pendingIntent(ctx: Context, activityIntent: Intent): PendingIntent = PendingIntent.getBroadcast(ctx,
                activityIntent.getStringExtra(BaseActivity.EXTRA_NOTIFICATION_TYPE).hashCode(),
                intent(ctx, activityIntent),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val notificationType = intent.getStringExtra(BaseActivity.EXTRA_NOTIFICATION_TYPE) ?: ""
        Log.d(TAG, "Got canceled notification, type $notificationType")
        if (notificationType.isEmpty()) {
            return
        }

        AnalyticsTracker.sendNotificationCanceled(intent)
    }
}
