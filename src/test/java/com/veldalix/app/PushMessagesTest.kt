/*
 * Hands push payloads to SkillsFirebaseMessagingService.onMessageReceived the way Firebase
 * delivers them: as RemoteMessage maps with a type and a json field. It then checks what the app
 * stores in its DAOs, broadcasts and posts to the NotificationManager. Robolectric's shadow of the
 * NotificationManager exposes the posted notifications by id, and notificationFor derives the id
 * for each sender through Notifications. The @Before step clears the shared people-around memory
 * and its timeout and signs in a fresh user, so no test inherits another test's state. The last
 * two tests cover how the push token is stored and tied to the app's version code.
 */
package com.veldalix.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import com.veldalix.app.message.MessageDispatcher
import com.veldalix.app.message.NEW_MESSAGE
import com.veldalix.app.network.SkillsFirebaseMessagingService
import com.veldalix.app.services.v1.UserMessage
import com.veldalix.app.storage.NotifTimeout
import com.veldalix.app.storage.UnreadStorage
import com.veldalix.app.storage.dialogDAO
import com.veldalix.app.storage.messageDAO
import com.veldalix.app.ui.activity.ChatActivity
import com.veldalix.app.ui.activity.MainActivity
import com.veldalix.app.ui.notifications.Notifications
import com.veldalix.server.ServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 17: pushes handed to SkillsFirebaseMessagingService as Firebase hands them, and a new push token. */
class PushMessagesTest : AppTest() {
    /**
     * Getters rather than stored values, so every read goes to the current application and its
     * notification shadow.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val notificationManager get() = app.getSystemService(NotificationManager::class.java)
    private val posted get() = shadowOf(notificationManager).allNotifications
    private lateinit var me: ServerStandIn.User

    @Before
    fun signedIn() {
        // lastPeopleAround and the PEOPLE_AROUND timeout are static state; clearing them lets the
        // first people-around push of a test notify.
        MessageDispatcher.lastPeopleAround.clear()
        NotifTimeout.PEOPLE_AROUND.date = 0
        me = signedInAs(server.addUser("Ann", "Lee", 52.52, 13.40))
    }

    /**
     * A new service is built and created for every push, so no test relies on state held by a
     * single service instance.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(SkillsFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(mapOf(*data)))

    /** The server's message pushed to the app as a "message" push; answers its id. */
    private fun pushMessage(from: ServerStandIn.User, text: String): String {
        // The message is first stored on the server and its json is then embedded in the push, so
        // the app receives the same id the server keeps.
        val message = server.sendMessage(from.id, me.id, text)
        push("type" to "message", "json" to """{"message":$message}""")
        return message["id"].asString
    }

    /**
     * The payload has a fixed distance of 300 and gives only the id, name and surname of each
     * person.
     */
    private fun pushPeople(vararg people: ServerStandIn.User) = push("type" to "peopleAround",
        "json" to """{"distance":300,"people":[${people.joinToString(",") { """{"id":"${it.id}","name":"${it.name}","surname":"${it.surname}"}""" }}]}""")

    /**
     * The message notification id is derived from the sender's user id, which gives each sender
     * one notification slot.
     */
    private fun notificationFor(user: ServerStandIn.User): Notification? =
        shadowOf(notificationManager).getNotification(Notifications(app).notificationIdFromUserId(user.id))

    @Test
    fun messagePushIsStoredBroadcastAndNotified() {
        val bob = server.addUser("Bob", "Ray")
        val cid = server.addUser("Cid", "Moe")
        server.sendMessage(bob.id, me.id, "earlier")
        server.sendMessage(cid.id, me.id, "earlier too")
        // the main screen's dialogs tab stores the dialogs; then the user leaves the app
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Both dialogs must be stored before the app leaves, because each push updates its
        // sender's stored dialog row.
        waitUntil("dialogs stored") { dialogDAO.findByCompanionId(bob.id) != null && dialogDAO.findByCompanionId(cid.id) != null }
        // Pausing and stopping the main screen puts the app in the background, where message
        // pushes raise notifications.
        main.pause().stop()
        val unreadBefore = dialogDAO.findByCompanionId(bob.id)!!.unreadCount
        val broadcast = mutableListOf<UserMessage>()
        // The receiver collects every UserMessage that the NEW_MESSAGE broadcast delivers, in
        // order of arrival.
        NEW_MESSAGE.broadcastReceiver(app) { broadcast.add(it) }.register(app)

        val fromBob = pushMessage(bob, "Are you near?")
        val fromCid = pushMessage(cid, "Coffee?")
        waitUntil("two notifications") { notificationFor(bob) != null && notificationFor(cid) != null }

        assertNotNull(messageDAO.getOneById(fromBob))
        assertNotNull(messageDAO.getOneById(fromCid))
        waitUntil("dialog updated") { dialogDAO.findByCompanionId(bob.id)!!.lastMessageStringId == fromBob }
        // Each pushed message raises its dialog's unread count by one and moves the dialog's last
        // message id to that message.
        assertEquals(unreadBefore + 1, dialogDAO.findByCompanionId(bob.id)!!.unreadCount)
        assertEquals(fromCid, dialogDAO.findByCompanionId(cid.id)!!.lastMessageStringId)
        assertEquals(listOf(fromBob, fromCid), broadcast.map { it.id })
        // UnreadStorage keeps each sender's unread texts, which the notification lists.
        assertEquals(listOf("Are you near?"), UnreadStorage.data[bob.id]!!.msgs.map { it.text })
        assertEquals("Bob", notificationFor(bob)!!.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Coffee?", notificationFor(cid)!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // each notification opens the chat with its own sender
        assertEquals(listOf(bob.id, cid.id), listOf(bob, cid).map { shadowOf(notificationFor(it)!!.contentIntent).savedIntent.getStringExtra(ChatActivity.EXTRA_USER_ID) })
    }

    @Test
    fun unreadSummaryListsSeveralMessagesAndOpenChatGetsNoNotification() {
        val bob = server.addUser("Bob", "Ray")
        pushMessage(bob, "one")
        waitUntil("first notification") { notificationFor(bob) != null }
        // further pushes from Bob refresh his one notification, listing all his unread messages
        listOf("two", "three", "four").forEach { pushMessage(bob, it) }
        val shown = notificationFor(bob)!!
        // Pushes from one sender refresh a single notification instead of adding new ones.
        assertEquals(1, posted.size)
        // With four unread messages, the summary counts them, the inbox lines list all four, and
        // the collapsed text shows the first three followed by "...".
        assertEquals("4 unread messages", shown.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString())
        assertEquals(listOf("one", "two", "three", "four"), shown.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() })
        assertEquals("one\ntwo\nthree\n...", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // the notification opens the chat with Bob; while it is open his messages raise no notification
        val chatIntent: Intent = shadowOf(shown.contentIntent).savedIntent
        Robolectric.buildActivity(ChatActivity::class.java, chatIntent).setup()
        // Opening the chat reads the sender's messages, which cancels the notification and removes
        // the sender's UnreadStorage entry.
        waitUntil("chat read, notification cancelled") { notificationFor(bob) == null && UnreadStorage.data[bob.id] == null }
        val id = pushMessage(bob, "I am outside")
        waitUntil("shown in the chat") { messageDAO.getOneById(id) != null }
        // idle() lets any notification work queued by the push run before the test asserts that
        // nothing was posted.
        idle()
        assertNull(notificationFor(bob))
        assertNull(UnreadStorage.data[bob.id])
    }

    @Test
    fun peopleAroundNotifiesOfNewPeopleOncePerTimeout() {
        val bob = server.addUser("Bob", "Ray")
        val cid = server.addUser("Cid", "Moe")
        // the main screen was shown, then the user left the app
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()
        idle()
        pushPeople(bob, cid)
        val shown = shadowOf(notificationManager).getNotification(Notifications.NOTIFID_PEOPLEAROUND)!!
        // The text gives the count of people in the push followed by their names.
        assertEquals("There are 2 people near you\n[Bob, Cid]", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        notificationManager.cancelAll()

        // a new person within the timeout: none; after it, people seen before: none; a new one: shown
        val dan = server.addUser("Dan", "Fox")
        // This push brings a new person but arrives within the timeout of the last notification,
        // so nothing is posted.
        pushPeople(bob, dan)
        assertEquals(0, posted.size)
        NotifTimeout.PEOPLE_AROUND.date -= 31 * 60 * 1000L // the app's clock is the wall clock: the last one was 31 min ago
        pushPeople(bob, cid, dan)
        // After the timeout, a push of people who were all seen before still posts nothing.
        assertEquals(0, posted.size)
        // Once someone not seen before arrives, the count covers everyone in that push, here 2,
        // not only the new person.
        pushPeople(bob, server.addUser("Eve", "Sun"))
        assertEquals("There are 2 people near you\n[Bob, Eve]",
            shadowOf(notificationManager).getNotification(Notifications.NOTIFID_PEOPLEAROUND)!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun notificationPushShowsTitleAndTextUnknownTypeNothing() {
        // Both notification pushes use NOTIFID_PUSH, so the second replaces the first; its empty
        // title falls back to the app's title string.
        push("type" to "notification", "json" to "{}", "title" to "News", "text" to "A new venue nearby")
        push("type" to "notification", "json" to "{}", "title" to "", "text" to "Second")
        val shown = shadowOf(notificationManager).getNotification(Notifications.NOTIFID_PUSH)!!
        assertEquals(app.getString(R.string.appTitleName), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Second", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        notificationManager.cancelAll()

        val bob = server.addUser("Bob", "Ray")
        val message = server.sendMessage(bob.id, me.id, "hi")
        // A push of an unknown type is ignored: nothing is posted, and the message in its json is
        // not stored.
        push("type" to "poll", "json" to """{"message":$message}""")
        idle()
        assertEquals(0, posted.size)
        assertNull(messageDAO.getOneById(message["id"].asString))
    }

    @Test
    fun newTokenIsStoredAndSentToTheServer() {
        val service = Robolectric.buildService(SkillsFirebaseMessagingService::class.java).create().get()
        // onNewToken sends the token to the server, which the test waits for, and also stores it
        // where getRegistrationId reads it.
        service.onNewToken("token-1")
        waitUntil("token sent") { server.user(me.id)!!.pushToken == "token-1" }
        assertEquals("token-1", SkillsFirebaseMessagingService.getRegistrationId())
    }

    @Test
    fun registrationIdStoredUnderAnotherVersionCodeIsDropped() {
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionCode
        val prefs = SkillsFirebaseMessagingService.getGCMPreferences()
        // commit writes synchronously, so the next read sees the values. An id stored under a
        // version code one lower than the app's is dropped, and the empty string is answered.
        prefs.edit().putString("registrationId", "old-token").putInt("appVersion", version - 1).commit()
        assertEquals("", SkillsFirebaseMessagingService.getRegistrationId())
        prefs.edit().putInt("appVersion", version).commit()
        assertEquals("old-token", SkillsFirebaseMessagingService.getRegistrationId())
        // Without any stored appVersion, the id is not matched to the current version either, and
        // the empty string is answered.
        prefs.edit().remove("appVersion").commit()
        assertEquals("", SkillsFirebaseMessagingService.getRegistrationId())
    }
}
