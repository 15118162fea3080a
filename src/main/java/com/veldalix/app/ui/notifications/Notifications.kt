/*
 * Builds and posts the app's system notifications for generic pushes, unread chat messages, a
 * people-around summary and a single nearby person. Each show method builds an intent to the
 * screen the notification opens, tags it with a notification type, and wraps it in an immutable
 * PendingIntent. It also attaches CanceledNotificationsReceiver's delete intent so that dismissals
 * reach analytics. Message and nearby-person notifications are posted from NetworkFacade
 * callbacks, after the profile or userpic loads. Message notifications get a per-user id from
 * notificationIdFromUserId, which cancelForUser reuses to remove them.
 */
package com.veldalix.app.ui.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.support.v4.app.NotificationCompat

import com.veldalix.AppBase
import com.veldalix.app.R
import com.veldalix.app.misc.or
import com.veldalix.app.network.NetworkFacade
import com.veldalix.app.services.v1.PushNewMessage
import com.veldalix.app.services.v1.PushPeopleAround
import com.veldalix.app.services.v1.PushPersonNearby
import com.veldalix.app.storage.InterestsStorage
import com.veldalix.app.storage.UnreadStorage
import com.veldalix.app.storage.Attention
import com.veldalix.app.ui.activity.BaseActivity
import com.veldalix.app.ui.activity.BaseMainActivity
import com.veldalix.app.ui.activity.ChatActivity

class Notifications(val context: Context) {
    val notifManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    companion object {
        /**
         * Fixed ids make a new notification of the same kind replace the one already shown;
         * per-user message ids start at 1000, so they stay clear of these.
         */
        val NOTIFID_PUSH = 1
        val NOTIFID_MESSAGE = 2
        val NOTIFID_PEOPLEAROUND = 3
        val NOTIFID_NEWPERSON = 4
    }

    fun showPushNotification(title: String, text: String, campaign: String? = null) {
        val intent = Intent(context, AppBase.flavor.getMainActivity())
                .putExtra(BaseActivity.EXTRA_NOTIFICATION_TYPE, (campaign or "genericNotification"))

        // showPushPeopleAround and showPushPersonNearby also use request code 0 with the main
        // activity, and intent matching ignores extras, so these share one PendingIntent whose
        // extras FLAG_UPDATE_CURRENT overwrites with the latest.
        val pIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val builder = NotificationCompat.Builder(context)
                .setSmallIcon(AppBase.flavor.unreadMessagesSmallIconId)
                .setContentTitle(if (title.isNotEmpty()) title else context.getString(R.string.appTitleName))
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentText(text)
                .setDeleteIntent(CanceledNotificationsReceiver.pendingIntent(context, intent))
                .setContentIntent(pIntent)

        notifManager.notify(NOTIFID_PUSH, builder.build())
    }

    fun showUnreadMessageNotification(userId: String, isLoud: Boolean, altText: String? = null) {
        try {
            // Returns without posting when the user has no unread entry or no message list.
            val texts = UnreadStorage.data.get(userId)?.msgs?.map { it.text } ?: return
            // At most three texts are joined; with five messages a..e the result is
            // "a\nb\nc\n...".
            val joinedText = texts.joinToString(separator = "\n", truncated = "...", limit = 3)

            // altText is used only when the stored texts join to blank, as with an empty list.
            val lastText = if (joinedText.isNotBlank()) {
                joinedText
            } else {
                altText ?: ""
            }

            // Nothing is posted when both the stored texts and altText are blank.
            if (lastText.isNotBlank()) {
                val numberOfMessages = texts.size
                val multipleInfo = context.getString(R.string.notificationSummaryUnreadMessages, numberOfMessages)

                val multiline = NotificationCompat.InboxStyle()
                        .setSummaryText(multipleInfo)
                // The inbox lines hold every text, not just the three used in the joined text.
                texts.forEach { multiline.addLine(it) }

                // The notification is built only after the profile arrives, and only if it is
                // non-null.
                NetworkFacade.profile(userId, false) { _, dbProfile ->
                    if (dbProfile != null) {
                        NetworkFacade.userpic(dbProfile.userpic) { bitmap ->
                            val intent = Intent(context, ChatActivity::class.java)
                                    .putExtra(ChatActivity.EXTRA_USER_ID, dbProfile.userId)
                                    .putExtra(BaseActivity.EXTRA_NOTIFICATION_TYPE, "newMessageNotification")
                                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

                            // The request code is the user's notification id, so each user's
                            // notification keeps its own PendingIntent and extras.
                            val pIntent = PendingIntent.getActivity(context, notificationIdFromUserId(dbProfile.userId), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                            // setStyle is called twice, and the InboxStyle set last replaces the
                            // BigTextStyle.
                            val builder = NotificationCompat.Builder(context)
                                    .setContentIntent(pIntent)
                                    .setDeleteIntent(CanceledNotificationsReceiver.pendingIntent(context, intent))
                                    .setSmallIcon(AppBase.flavor.unreadMessagesSmallIconId)
                                    .setContentTitle(dbProfile.displayName)
                                    .setStyle(NotificationCompat.BigTextStyle().bigText(lastText))
                                    .setContentText(lastText)
                                    .setTicker(dbProfile.displayName + ": " + (altText or multipleInfo))
                                    .setAutoCancel(true)
                                    .setStyle(multiline)

                            // Sound, vibration and lights come only with loud notifications; quiet
                            // ones update silently.
                            if (isLoud) {
                                builder.setDefaults(Notification.DEFAULT_ALL)
                            }

                            // The userpic callback may deliver null, and then no large icon is
                            // set.
                            if (bitmap != null) {
                                builder.setLargeIcon(bitmap)
                            }

                            // Android 8 and later need a channel on each notification; recreating
                            // an existing channel id does not change its importance.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                val notificationChannelId = "my_channel_01"
                                builder.setChannelId(notificationChannelId)
                                val channel = NotificationChannel(notificationChannelId, context.getString(R.string.appName), NotificationManager.IMPORTANCE_HIGH)
                                notifManager.createNotificationChannel(channel)
                            }

                            // Using the per-user id means each new message from a sender replaces
                            // that sender's earlier notification, while different senders get
                            // separate ones.
                            notifManager.notify(notificationIdFromUserId(dbProfile.userId), builder.build())

                            // Records the posting time as the last app interaction.
                            Attention.lastAppInteraction = System.currentTimeMillis()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Catches only what is thrown before this method returns, not failures inside the
            // later callbacks.
            e.printStackTrace()
        }
    }

    fun showPushNewMessageNotification(push: PushNewMessage, isLoud: Boolean) {
        // The message text becomes altText, shown only when the stored unread texts are blank.
        showUnreadMessageNotification(push.message.userId1, isLoud, push.message.text)
    }

    /**
     * Maps a user id into 1000..1999; a hash of -12345 gives abs 12345, then 345, then id 1345.
     */
    fun notificationIdFromUserId(userId: String): Int {
        return 1000 + Math.abs(userId.hashCode()) % 1000
    }

    fun showPushPeopleAround(pplAround: PushPeopleAround) {
        // A push without a people list posts nothing.
        if (pplAround.people == null) {
            return
        }

        val intent = Intent(context, AppBase.flavor.getMainActivity())
                .putExtra(BaseMainActivity.PEOPLE_AROUND_ID, pplAround)
                .putExtra(BaseActivity.EXTRA_NOTIFICATION_TYPE, "peopleAround")

        val pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Built in English here, not from string resources.
        val peopleAroundText = "There are " + (pplAround.people?.size) + " people near you"

        val builder = NotificationCompat.Builder(context)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setPriority(Notification.PRIORITY_LOW)
                .setContentIntent(pIntent)
                .setSmallIcon(AppBase.flavor.unreadMessagesSmallIconId)
                .setContentTitle("New people around")
                .setStyle(NotificationCompat.BigTextStyle()
                        .bigText(peopleAroundText + '\n' + (pplAround.people?.map { it.name }
                                ?.take(4))))
                .setDeleteIntent(CanceledNotificationsReceiver.pendingIntent(context, intent))
                .setContentText(peopleAroundText + '\n' + (pplAround.people?.map { it.name }?.take(4)))
                .setTicker(peopleAroundText)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_VIBRATE)

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create a Notification channel
            val notificationChannelId = "my_channel_02"
            builder.setChannelId(notificationChannelId)
            val channel = NotificationChannel(notificationChannelId, context.getString(R.string.appName), NotificationManager.IMPORTANCE_HIGH)
            notifManager.createNotificationChannel(channel)
        }

        // The fixed id makes each new summary replace the previous one.
        notifManager.notify(NOTIFID_PEOPLEAROUND, builder.build())

    }

    fun showPushPersonNearby(data: PushPersonNearby) {
        // The whole notification is built inside the userpic callback, so it appears only once
        // that callback runs.
        NetworkFacade.userpic(data.person.userpic) { bitmap ->
            val intent = Intent(context, AppBase.flavor.getMainActivity())
                    .putExtra(BaseMainActivity.PERSON_NEARBY, data)
                    .putExtra(BaseActivity.EXTRA_NOTIFICATION_TYPE, "personNearby")

            val pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            val personNearbyText = data.person.displayName + " near you"

            // Interest ids are mapped to names and the first four shown in brackets; null
            // interests render as "[]".
            val interests = (data.person.interests ?: emptyList()).map { InterestsStorage.id2name(it) }.take(4).toString()

            val builder =  NotificationCompat.Builder(context)
                    .setContentIntent(pIntent)
                    .setSmallIcon(AppBase.flavor.unreadMessagesSmallIconId)
                    .setContentTitle(personNearbyText)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(interests))
                    .setContentText(interests)
                    .setTicker(personNearbyText)
                    .setAutoCancel(true)
                    .setDeleteIntent(CanceledNotificationsReceiver.pendingIntent(context, intent))
                    .setDefaults(Notification.DEFAULT_VIBRATE)

            if (bitmap != null) {
                builder.setLargeIcon(bitmap);
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Create a Notification channel
                val notificationChannelId = "my_channel_03"
                builder.setChannelId(notificationChannelId)
                val channel = NotificationChannel(notificationChannelId, context.getString(R.string.appName), NotificationManager.IMPORTANCE_HIGH)
                notifManager.createNotificationChannel(channel)
            }

            // The fixed id means only the latest nearby person is shown.
            notifManager.notify(NOTIFID_NEWPERSON, builder.build())
        }
    }

    /**
     * Recomputes the same id used when posting, so it removes that user's message notification.
     */
    fun cancelForUser(userId: String) {
        val id = notificationIdFromUserId(userId)
        notifManager.cancel(id)
    }
}
