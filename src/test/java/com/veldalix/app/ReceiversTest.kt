/*
 * Checks two broadcast paths. The first is the delete intents the app attaches to its
 * notifications, which log a "Notification canceled" event to FlurryAgent carrying the
 * notification's type and target activity. The second is the install-referrer broadcast, whose
 * parameters are stored as a campaign and sent with the next sign-in. The @Before step clears the
 * logged events and the people-around state, so each test sees only its own events and its
 * people-around push notifies.
 */
package com.veldalix.app

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import com.flurry.android.FlurryAgent
import com.google.firebase.messaging.RemoteMessage
import com.veldalix.Configuration
import com.veldalix.app.message.MessageDispatcher
import com.veldalix.app.network.SkillsFirebaseMessagingService
import com.veldalix.app.storage.NotifTimeout
import com.veldalix.app.ui.activity.MainActivity
import com.veldalix.app.ui.notifications.CanceledNotificationsReceiver
import com.veldalix.app.ui.notifications.Notifications
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 18: the delete intent of the app's notifications, and the install referrer sent with the next sign-in. */
class ReceiversTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun noEventsNorPeopleSeen() {
        FlurryAgent.loggedEvents.clear()
        MessageDispatcher.lastPeopleAround.clear()
        NotifTimeout.PEOPLE_AROUND.date = 0
    }

    @Test
    fun dismissedNotificationIsReported() {
        val me = signedInAs(server.addUser("Ann", "Lee"))
        val service = Robolectric.buildService(SkillsFirebaseMessagingService::class.java).create().get()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val bob = server.addUser("Bob", "Ray")
        // One message push and one people-around push give two notifications of different types,
        // each with its own delete intent.
        service.onMessageReceived(RemoteMessage(mapOf("type" to "message", "json" to """{"message":${server.sendMessage(bob.id, me.id, "Hi")}}""")))
        service.onMessageReceived(RemoteMessage(mapOf("type" to "peopleAround", "json" to
            """{"people":[{"id":"${bob.id}","name":"Bob","surname":"Ray"}]}""")))
        val messageId = Notifications(app).notificationIdFromUserId(bob.id)
        waitUntil("message notification") { notifications.getNotification(messageId) != null }

        // the user swipes the notifications away: Android sends their delete intents
        notifications.getNotification(messageId)!!.deleteIntent.send()
        idle()
        // loggedEvents keeps one parameter map per event name, so each cancellation is checked
        // straight after its own send.
        assertEquals(mapOf("notificationType" to "newMessageNotification", "activityClass" to "ChatActivity"),
            FlurryAgent.loggedEvents["Notification canceled"])
        notifications.getNotification(Notifications.NOTIFID_PEOPLEAROUND)!!.deleteIntent.send()
        idle()
        assertEquals(mapOf("notificationType" to "peopleAround", "activityClass" to "MainActivity"),
            FlurryAgent.loggedEvents["Notification canceled"])
    }

    @Test
    fun cancellationWithoutTypeIsNotReported() {
        // An intent aimed at the receiver with no type extra logs no event.
        app.sendBroadcast(Intent(app, CanceledNotificationsReceiver::class.java))
        idle()
        assertFalse(FlurryAgent.loggedEvents.containsKey("Notification canceled"))
    }

    @Test
    fun installReferrerIsSentAsCampaignWithTheNextSignIn() {
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER")
            .putExtra("referrer", "utm_source=mail&utm_campaign=spring"))
        idle()
        // The referrer's "&" separators are stored as commas in the campaign.
        assertEquals("utm_source=mail,utm_campaign=spring", Configuration.installCampaign)
        assertEquals(mapOf("campaign" to "utm_source=mail,utm_campaign=spring"), FlurryAgent.loggedEvents["tracked_install"])

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // Signing in through the login button sends the stored campaign, which the server then
        // keeps on the new user.
        main.findViewById<View>(R.id.loginFragmentButton).performClick()
        waitUntil("signed in") { Configuration.appToken.isNotEmpty() }
        assertEquals("utm_source=mail,utm_campaign=spring", server.userByToken(Configuration.appToken)!!.campaign)
    }
}
