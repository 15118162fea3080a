/*
 * Routes incoming push payloads: each handler first broadcasts the payload and then decides
 * whether to show a system notification. A new message is stored and broadcast, then marked unread
 * and notified only when its chat is not open. People-around and person-nearby pushes share the
 * companion's lastPeopleAround set and the PEOPLE_AROUND timeout, so an id already in the set
 * triggers no notification on either path.
 */
package com.veldalix.app.message

import android.content.Context
import android.util.Log

import com.veldalix.Constants
import com.veldalix.Screen
import com.veldalix.app.entity.DbMessage
import com.veldalix.app.services.v1.PushNewMessage
import com.veldalix.app.services.v1.PushPeopleAround
import com.veldalix.app.services.v1.PushPersonNearby
import com.veldalix.app.storage.NotifTimeout
import com.veldalix.app.storage.StorageManager
import com.veldalix.app.storage.UnreadStorage
import com.veldalix.app.ui.notifications.Notifications

class MessageDispatcher(val context: Context) {
    val TAG = javaClass.simpleName

    companion object {
        /**
         * Shared by every dispatcher instance; the handlers below only add ids to it.
         */
        var lastPeopleAround = hashSetOf<String>()
    }

    fun onGcmNewMessage(data: PushNewMessage) {
        if (Constants.IS_DEBUG) Log.i(TAG, "new gcm message: $data")

        StorageManager.onNewMessage(DbMessage(data.message))
        NEW_MESSAGE.sendBroadcast(context, data.message)

        // Storage and the broadcast have already happened, so an open chat still updates live but
        // gets no unread mark or notification.
        if (Screen.isInChatWith(data.message.userId1)) return
        UnreadStorage.newMessage(data.message)

        Notifications(context).showPushNewMessageNotification(data, Screen.isAppShown())
    }

    fun onPeopleAround(data: PushPeopleAround) {
        // Evaluated before the ids are added below. For example, with ids [a, b] and only a
        // already seen, b is new, so this is true if the timeout allows.
        val shouldShowNotification = NotifTimeout.PEOPLE_AROUND.canNotify && data.peopleIds.filter { !lastPeopleAround.contains(it) }.isNotEmpty()

        if (Constants.IS_DEBUG) Log.i(TAG, "new 'peopleAround': $data, should show: $shouldShowNotification")

        lastPeopleAround.addAll(data.peopleIds)
        PEOPLE_AROUND.sendBroadcast(context, data)

        if (!shouldShowNotification || Screen.isAppShown()) return
        Notifications(context).showPushPeopleAround(data)
        // The timeout restarts only after a notification is actually shown.
        NotifTimeout.PEOPLE_AROUND.update()
    }

    fun onPersonNearby(data: PushPersonNearby) {
        val shouldShowNotification = NotifTimeout.PEOPLE_AROUND.canNotify && !lastPeopleAround.contains(data.person.id)

        if (Constants.IS_DEBUG) Log.i(TAG, "new 'personNearby': $data, should show: $shouldShowNotification")

        lastPeopleAround.add(data.person.id)
        PERSON_NEARBY.sendBroadcast(context, data)

        if (!shouldShowNotification || Screen.isAppShown()) return
        Notifications(context).showPushPersonNearby(data)
        NotifTimeout.PEOPLE_AROUND.update()
    }
}
