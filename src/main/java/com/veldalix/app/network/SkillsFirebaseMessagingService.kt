/*
 * Receives Firebase Cloud Messaging pushes and token updates, and keeps the current registration
 * token in private preferences. Incoming data messages are routed by their type key: chat and
 * nearby-people payloads are parsed from the json key and handed to MessageDispatcher, while plain
 * notifications are shown directly. A new token is sent to the server and saved along with the app
 * version code. The companion's getters then treat the saved token as absent once that version
 * code changes.
 */
package com.veldalix.app.network

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.veldalix.AppBase
import com.veldalix.app.message.MessageDispatcher
import com.veldalix.app.services.v1.PushBase
import com.veldalix.app.services.v1.PushNewMessage
import com.veldalix.app.services.v1.PushPeopleAround
import com.veldalix.app.services.v1.ResponseOk
import com.veldalix.app.ui.notifications.Notifications
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class SkillsFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        val TAG = javaClass.simpleName

        private val PROPERTY_REG_ID = "registrationId"
        private val PROPERTY_APP_VERSION = "appVersion"

        /**
         * The getters and onNewToken all use this one private file, so the key names below must
         * match between reading and writing.
         */
        fun getGCMPreferences(): SharedPreferences {
            return AppBase.instance.getSharedPreferences(
                "gcm",
                Context.MODE_PRIVATE
            );
        }


        fun getRegistrationId(): String {
            var registrationId = getGCMPreferences().getString(PROPERTY_REG_ID, "")
            if (registrationId.isEmpty()) {
                Log.i(TAG, "Registration not found.")
                return ""
            }
            // Integer.MIN_VALUE as the default makes a missing version count as a mismatch. After
            // an app update, for example stored 12 and current 13, the saved token is reported as
            // absent.
            val registeredVersion = getGCMPreferences().getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE)
            val currentVersion = AppBase.instance.appVersion.versionCode
            if (registeredVersion != currentVersion) {
                Log.i(TAG, "App version changed " + registeredVersion + " -> " + currentVersion)
                return ""
            }
            return registrationId
        }

        fun getHaveRegistrationId(): Boolean {
            return getRegistrationId().length > 0
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        if (remoteMessage?.getData() == null)
            return;
        // Every data message needs both type and json keys, including notification ones; a missing
        // key throws here.
        val messageType = remoteMessage?.getData()?.get("type")!!;
        val json = remoteMessage?.getData()?.get("json")!!;
        processMessage(messageType, json, remoteMessage);
    }

    private fun <T : PushBase> fromJSON(json: String, clz: Class<T>): T {
        return API.gson.fromJson(json, clz);
    }

    fun processMessage(type: String, json: String, remoteMessage: RemoteMessage) {
        Log.i(TAG, "received gcm intent type " + type + ": " + json);
        var context = applicationContext;
        when (type) {
            "message" -> {
                val data = fromJSON(json, PushNewMessage::class.java);
                with(MessageDispatcher(context)) {
                    onGcmNewMessage(data);
                }
            }
            "peopleAround" -> {
                val data = fromJSON(json, PushPeopleAround::class.java);
                with(MessageDispatcher(context)) {
                    onPeopleAround(data);
                }
            }
            "notification" -> {
                val notifications = Notifications(context);
                // The title and text come straight from the message data, not from the json
                // payload.
                notifications.showPushNotification(
                    remoteMessage.data.get("title")!!,
                    remoteMessage.data.get("text")!!
                )
            }
            "personNearby" -> {
            }
            else -> {
            }
        }
    }

    override fun onNewToken(token: String?) {
        Log.i(TAG, "Token: " + token)
        sendRegistrationToServer(token)
        // commit writes synchronously, so the token and version are on disk before this callback
        // returns.
        getGCMPreferences()
            .edit()
            .putString(PROPERTY_REG_ID, token)
            .putInt(PROPERTY_APP_VERSION, AppBase.instance.appVersion.versionCode)
            .commit()

    }

    private fun sendRegistrationToServer(token: String?) {
        AsyncRequest<ResponseOk>()
            .onExec {
                // A null token is sent as an empty string.
                API().updateGCMToken(token ?: "")
            }.query()
    }
}
