/*
 * Exercises the chat screens end to end under Robolectric against the test server. It covers a
 * companion's chat opened from the dialogs, the nearby list or a community, and the verification
 * chat with the global community's manager. signIn sets up a returning user with location granted
 * at fixed coordinates plus a second user nearby, and openMain and openDialog reach a chat by the
 * same taps a user makes. describe turns each chat row into a short string, so tests compare a
 * whole log as a list; rows() first lays a RecyclerView out on a tall screen so every row is
 * bound. The main and verification fields hold the activity controllers that tests pause, resume
 * and rebuild between steps.
 */
package com.veldalix.app.chat

import android.Manifest
import android.app.AlertDialog
import android.content.*
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.NETWORK_PROVIDER as NETWORK
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.widget.*
import com.veldalix.app.AppTest
import com.veldalix.app.R
import com.veldalix.app.entity.DbMessage
import com.veldalix.app.services.v1.BasicProfile
import com.veldalix.app.storage.*
import com.veldalix.app.ui.activity.*
import com.veldalix.app.ui.adapter.DialogAdapter
import com.veldalix.app.ui.fragment.*
import com.veldalix.server.ServerStandIn
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.*
import java.time.Duration
import java.util.Date

/** Jobs 9-11: the chat (from the dialogs or a community), the verification chat, its venues panel and venue cards. */
class ChatJobsTest : AppTest() {
    private lateinit var me: ServerStandIn.User
    private lateinit var main: ActivityController<MainActivity>

    /** A returning user near Berlin, location allowed; answers Bob, a user nearby. */
    private fun signIn(status: String = "APPROVED", interests: List<String> = listOf("maa")): ServerStandIn.User {
        // status is the user's state in the global community; any value other than APPROVED leads
        // the main screen to the verification chat.
        me = signedInAs(server.addUser("Anna", "Berg", 52.52, 13.405, interests, communityStatus = status))
        val app = RuntimeEnvironment.getApplication()
        // The permission, an enabled network provider and a last known fix let the app's location
        // lookups find the user's own coordinates, which venue distances are measured from.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        lm.setProviderEnabled(NETWORK, true)
        lm.setLastKnownLocation(NETWORK, Location(NETWORK).apply { latitude = 52.52; longitude = 13.405 })
        return server.addUser("Bob", "Stone", 52.53, 13.41)
    }

    private fun openMain() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil("main screen") { shownFragment(main.get()) is MainFragment }
    }

    /**
     * The tab's fragment is looked up through the pager adapter by its position.
     */
    private fun tab(f: MainFragment.Fragments) = (shownFragment(main.get()) as MainFragment).adapter.lookupItem(f.position)
    private fun dialogs() = (tab(MainFragment.Fragments.DIALOGS) as DialogsFragment).listview
    private fun unreadInDialogs() = (dialogs().adapter as DialogAdapter).getUnreadCount()
    private fun View.text(id: Int): String? = findViewById<TextView>(id)?.text?.toString()

    /** The list's rows, laid out on a tall screen. */
    private fun rows(list: RecyclerView): List<View> {
        // An exact 480 by 6000 px measure followed by a layout makes the RecyclerView bind rows
        // for a whole chat; without a layout it has no children to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 6000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * first throws if no row shows the text, so a missing row fails the test right here.
     */
    private fun tap(list: RecyclerView, textId: Int, text: String) = rows(list).first { it.text(textId) == text }.performClick()

    /** Taps the companion's dialog on the Dialogs tab; the main screen pauses under the chat it starts. */
    private fun openDialog(name: String): ActivityController<ChatActivity> {
        waitUntil("dialog with $name") { rows(dialogs()).any { it.text(R.id.dialogRowName) == name } }
        tap(dialogs(), R.id.dialogRowName, name)
        val intent: Intent = shadowOf(main.get()).nextStartedActivity
        // The chat's intent is taken before main is paused, matching the order in which a real tap
        // hands over to the chat.
        main.pause()
        return Robolectric.buildActivity(ChatActivity::class.java, intent).setup()
    }

    /** A chat row as the user sees it: "> mine", "< theirs", "[day]", "venue: name", "status: text", "load earlier". */
    private fun describe(row: View): String? = row.text(R.id.chatRowDateDate)?.let { "[day]" }
        ?: row.text(R.id.chatRowLoadEarlierMessages)?.let { "load earlier" }
        ?: row.text(R.id.chatRowVenueTitle)?.let { "venue: $it" }
        ?: row.text(R.id.chatRowCommunityStatusText)?.let { "status: $it" }
        ?: row.text(R.id.chatRowText)?.let {
            (if (row.findViewById<LinearLayout>(R.id.chatRow).gravity and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.RIGHT) "> " else "< ") + it
        }

    private fun shown(log: RecyclerView) = rows(log).mapNotNull { describe(it) }
    private fun row(log: RecyclerView, shownAs: String) = rows(log).first { describe(it) == shownAs }
    private fun waitShown(log: RecyclerView, what: String, done: (List<String>) -> Boolean) = waitUntil(what) { done(shown(log)) }

    /** Waits for the first venue row to show [distance], scrolled into the screen's own layout (again after a reload
     *  scrolls the chat to its end). */
    private fun waitVenueDistance(log: RecyclerView, distance: String) {
        // The index comes from the current layout. Each poll scrolls to it and runs the looper
        // briefly, so a distance that arrives later is bound and shown.
        val venue = rows(log).indexOfFirst { it.text(R.id.chatRowVenueTitle) != null }
        waitUntil("venue distance") {
            log.scrollToPosition(venue)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            (0 until log.childCount).any { log.getChildAt(it).findViewById<TextView>(R.id.chatRowVenueDistance)?.takeIf { it.isShown }?.text?.toString() == distance }
        }
    }

    /** A stored message of two days ago, a venue, 8 texts and a venue the server no longer has, from [from]. */
    private fun daysAndVenues(from: String, venue: String, venueId: String) {
        // Inserted straight into messageDAO with a date two days back, so it gets a day row of its
        // own ahead of today's server messages.
        messageDAO.insertNew(DbMessage("old", from, false, Date(System.currentTimeMillis() - 2 * 86_400_000L), text = "Last week"))
        server.sendMessage(from, me.id, venue, venueId = venueId)
        repeat(8) { server.sendMessage(from, me.id, "t$it") }
        // The server has no venue for v-closed; its row still shows the message text as its title.
        server.sendMessage(from, me.id, "Old haunt", venueId = "v-closed")
    }

    /** Each day row has its own id; scrolled 300 px high down, up and down with no looper run between, a venue row
     *  rebound before its lookup answers keeps its own venue. */
    private fun checkIdsAndReusedVenueRow(log: RecyclerView) {
        // The set of item ids is as large as the item count, so no two rows, day rows included,
        // share an id.
        assertEquals(log.adapter.itemCount, (0 until log.adapter.itemCount).map { log.adapter.getItemId(it) }.toSet().size)
        // A 300 px viewport forces rows to be recycled. 80 steps of 50 px down, up and down again
        // rebind the venue rows many times before any lookup can answer.
        log.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        log.layout(0, 0, 480, 300)
        listOf(50, -50, 50).forEach { dy -> repeat(80) { log.scrollBy(0, dy) } }
        // The sleep gives lookups running off the main thread time to answer before the final
        // check.
        Thread.sleep(500)
        waitShown(log, "late lookups") { it.takeLast(2) == listOf("< t7", "venue: Old haunt") }
    }

    @Test
    fun chatShowsHistoryPagesBackSendsMarksReadAndReloads() {
        val bob = signIn()
        // Twelve pairs plus a venue make 25 messages, 13 of them unread from the companion.
        repeat(12) { server.sendMessage(bob.id, me.id, "b$it"); server.sendMessage(me.id, bob.id, "a$it") }
        server.sendMessage(bob.id, me.id, "venue", venueId = "v-cafe")
        openMain()
        waitUntil("13 unread") { unreadInDialogs() == 13 }

        var chat = openDialog("Bob")
        val log = chat.get().log
        // Only the last 20 of the 25 messages load first. The first five (b0, a0, b1, a1, b2) are
        // left for the next page, so the first page starts at a2.
        val last20 = listOf("> a2") + (3..11).flatMap { listOf("< b$it", "> a$it") } + "venue: Corner Café"
        waitShown(log, "history") { it == listOf("load earlier", "[day]") + last20 }
        assertEquals(20, messageDAO.list(bob.id).size)

        row(log, "load earlier").performClick()
        waitShown(log, "earlier page") { it == listOf("load earlier", "[day]", "< b0", "> a0", "< b1", "> a1", "< b2") + last20 }
        row(log, "load earlier").performClick()
        // A further request finds nothing, and the load-earlier row then goes away.
        waitShown(log, "empty page: no more to load") { "load earlier" !in it }

        chat.get().message.setText("Hello Bob")
        chat.get().sendButton.performClick()
        waitShown(log, "sent") { it.last() == "> Hello Bob" }
        // After sending, the input is cleared and the server's conversation ends with the sent
        // text.
        assertEquals("" to "Hello Bob", chat.get().message.text.toString() to server.conversation(me.id, bob.id).last().text)

        // opening marked the dialog read: back on the dialogs, nothing is unread
        chat.get().onBackPressed()
        assertTrue(chat.get().isFinishing)
        // Destroying the chat and resuming main lets the dialogs refresh; zero unread confirms
        // that opening the chat marked them read.
        chat.pause().stop().destroy()
        main.resume()
        waitUntil("read") { unreadInDialogs() == 0 }

        server.sendMessage(bob.id, me.id, "Are you there?")
        chat = openDialog("Bob")
        waitShown(chat.get().log, "reply") { it.takeLast(2) == listOf("> Hello Bob", "< Are you there?") }
    }

    @Test
    fun chatWithSomeoneNearbyOffersGreetsOnceAndFetchesNewMessagesOnResume() {
        val bob = signIn()
        openMain()
        val people = main.get().findViewById<RecyclerView>(R.id.nearbyFragmentPeople)
        waitUntil("Bob nearby") { rows(people).any { it.text(R.id.personViewName) == "Bob" } }
        tap(people, R.id.personViewName, "Bob")
        main.pause()
        val chat = Robolectric.buildActivity(ChatActivity::class.java, nextStarted(main.get())).setup()
        // A chat with someone from the nearby list shows a greet pane, which the test waits for
        // before going on.
        waitUntil("greet pane") { chat.get().greetPane != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) // the resume's poll finds the chat still empty
        Thread.sleep(300)
        idle()
        // Bob answers while the chat is in the background: it shows when the chat comes back
        chat.pause(); server.sendMessage(bob.id, me.id, "Hi Anna"); chat.resume()
        // Running the looper for 200 ms lets the work scheduled by the resume run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        waitShown(chat.get().log, "answer") { it.last() == "< Hi Anna" }
    }

    @Test
    fun rowMenuCopiesTextAndVenueFieldsAndBlockRemovesTheDialog() {
        val bob = signIn()
        server.sendMessage(bob.id, me.id, "Meet at the café?")
        daysAndVenues(bob.id, "Corner Café", "v-cafe")
        openMain()
        val chat = openDialog("Bob").get()
        waitShown(chat.log, "history") { it.last() == "venue: Old haunt" }
        // The venue row's distance is measured from the user's fixed location.
        waitVenueDistance(chat.log, "~1km")
        checkIdsAndReusedVenueRow(chat.log)
        val clipboard = chat.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        fun copy(rowShownAs: String, item: String): String { // long-press the row, pick the item of the context menu
            // The long-press opens an AlertDialog whose list holds the copy items; the item is
            // clicked through the list with its own view and id.
            row(chat.log, rowShownAs).performLongClick()
            val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == item }
            list.performItemClick(list.adapter.getView(i, null, list), i, list.adapter.getItemId(i))
            return clipboard.primaryClip!!.getItemAt(0).text.toString()
        }
        assertEquals("Meet at the café?", copy("< Meet at the café?", "Copy text"))
        // Each copy item of a venue row puts one field of the server's venue on the clipboard.
        assertEquals(listOf("Corner Café", "Torstraße 1, Berlin", "http://corner.example"),
            listOf("Copy name", "Copy address", "Copy website").map { copy("venue: Corner Café", it) })

        shadowOf(chat).clickMenuItem(R.id.menuChatBlockUser)
        // After confirming the block, the chat closes and the server lists the companion among the
        // user's ignored users.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("chat closed") { chat.isFinishing }
        assertTrue(bob.id in server.user(me.id)!!.ignored)
        main.resume()
        // The dialog list drops the blocked companion once main resumes.
        waitUntil("dialog removed") { rows(dialogs()).none { it.text(R.id.dialogRowName) == "Bob" } }
    }

    @Test
    fun communityChatInfoMenuOpensJoinDialog() {
        signIn()
        server.setCommunityState(me.id, "c-runners", "pending")
        openMain()
        (shownFragment(main.get()) as MainFragment).tabs.getTab(MainFragment.Fragments.COMMUNITIES.position).view.performClick()
        val grid = (tab(MainFragment.Fragments.COMMUNITIES) as CommunitiesFragment).grid
        waitUntil("communities") { rows(grid).any { it.text(R.id.communityRowName) == "Runners of the Park" } }
        tap(grid, R.id.communityRowName, "Runners of the Park")
        val chat = Robolectric.buildActivity(ChatActivity::class.java, nextStarted(main.get())).setup().get()
        waitShown(chat.log, "status message") { it.any { it.startsWith("status: Your request to join Runners") } }

        // A RoboMenu is filled by hand through onCreateOptionsMenu and onPrepareOptionsMenu to
        // read visibility; a community chat offers info but no block.
        val menu = RoboMenu(chat)
        chat.onCreateOptionsMenu(menu)
        chat.onPrepareOptionsMenu(menu)
        assertEquals(true to false, menu.findItem(R.id.menuCommunityInfo).isVisible to menu.findItem(R.id.menuChatBlockUser).isVisible)
        shadowOf(chat).clickMenuItem(R.id.menuCommunityInfo)
        val info = nextStarted(chat)
        assertEquals(JoinCommunityDialogActivity::class.java.name, info.component!!.className)
        // The htmlText extra carries the community's description text.
        assertTrue(info.getStringExtra("htmlText")!!.contains("Morning runs"))
    }

    @Test
    fun emptyMessageIsNotSentAndFailedSendIsKeptForNextOpening() {
        val bob = signIn()
        server.sendMessage(bob.id, me.id, "Hi Anna")
        server.sendMessage(me.id, bob.id, "Hi Bob")
        openMain()
        var chat = openDialog("Bob")
        val history = listOf("load earlier", "[day]", "< Hi Anna", "> Hi Bob")
        waitShown(chat.get().log, "history") { it == history }
        // Sending with an empty input only shows the toast.
        chat.get().sendButton.performClick()
        assertEquals("Text should not be empty", ShadowToast.getTextOfLatestToast())

        // offline: the send fails; the text comes back, with the stored chat, when the chat opens again
        System.setProperty("veldalix.apiEndpoint", "http://127.0.0.1:1")
        chat.get().message.setText("See you at 8")
        chat.get().sendButton.performClick()
        // The send button is enabled again once the request has ended, here by failing.
        waitUntil("send failed") { chat.get().sendButton.isEnabled }
        chat.pause().stop().destroy()
        chat = Robolectric.buildActivity(ChatActivity::class.java, chat.intent).setup()
        idle()
        // The unsent text is put back into the input, and the log shows only the two stored
        // messages.
        assertEquals("See you at 8" to history, chat.get().message.text.toString() to shown(chat.get().log))
        // The endpoint is restored before the server check; the server holds only the two earlier
        // messages.
        System.setProperty("veldalix.apiEndpoint", server.url)
        assertEquals(2, server.conversation(me.id, bob.id).size)
    }

    private lateinit var verification: ActivityController<UserVerificationActivity>

    /** The start sends a user the global community has not approved to the verification chat, which joins it. */
    private fun openVerificationChat(): UserVerificationActivity {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // For a user the global community has not approved, the main screen starts the
        // verification activity at once.
        val intent = nextStarted(main.get())
        assertEquals(UserVerificationActivity::class.java.name, intent.component!!.className)
        verification = Robolectric.buildActivity(UserVerificationActivity::class.java, intent).setup()
        return verification.get()
    }

    @Test
    fun verificationChatWithManagerEarlierMessagesAndProfileMenu() {
        signIn("REJECTED")
        val managerId = server.managerOf(server.globalCommunityId).id
        // 22 messages from the manager: the first page holds the last 20, m2 to m21, and the
        // earlier page adds m0 and m1.
        repeat(22) { server.sendMessage(managerId, me.id, "m$it") }
        val chat = openVerificationChat()
        waitShown(chat.log, "history") { it == listOf("load earlier", "[day]") + (2..21).map { "< m$it" } }
        row(chat.log, "load earlier").performClick()
        waitShown(chat.log, "earlier") { it.take(4) == listOf("load earlier", "[day]", "< m0", "< m1") }

        chat.message.setText("I live nearby")
        chat.sendButton.performClick()
        waitShown(chat.log, "sent") { it.last() == "> I live nearby" }
        val sent = server.conversation(me.id, managerId).last()
        // The sent message carries the global community's id along with its text.
        assertEquals(listOf("", "I live nearby", server.globalCommunityId), listOf(chat.message.text.toString(), sent.text, sent.communityId))
        // the manager answers while the chat is in the background: it shows when the chat comes back
        verification.pause(); server.sendMessage(managerId, me.id, "Welcome"); verification.resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        waitShown(chat.log, "answer") { it.last() == "< Welcome" }

        shadowOf(chat).clickMenuItem(R.id.menuProfile)
        val profile = shadowOf(chat).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, profile.component!!.className)
        // The profile menu opens the user's own profile, passed as a BasicProfile extra.
        assertEquals(me.id, (profile.getSerializableExtra(ProfileActivity.EXTRA_PERSON) as BasicProfile).id)

        // offline the join fails: the error is shown and the chat, with no manager to talk to, closes
        System.setProperty("veldalix.apiEndpoint", "http://127.0.0.1:1")
        val offline = Robolectric.buildActivity(UserVerificationActivity::class.java, verification.intent).setup().get()
        waitUntil("closed") { offline.isFinishing }
        System.setProperty("veldalix.apiEndpoint", server.url)
        // The failed join shows the error_app_is_down string as a toast.
        assertEquals(offline.getString(R.string.error_app_is_down), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun venuesPanelPagesVenueCardsAndSendsAVenueToTheChat() {
        // The interests chosen here decide which venues the panel offers.
        signIn("REJECTED", listOf("maa", "running", "boardgames"))
        daysAndVenues(server.managerOf(server.globalCommunityId).id, "Dice Bar", "v-games-bar")
        val chat = openVerificationChat()
        waitShown(chat.log, "history") { it.last() == "venue: Old haunt" }
        waitVenueDistance(chat.log, "~2km")
        checkIdsAndReusedVenueRow(chat.log)
        // VenueStorage must hold three venues before the panel is opened.
        waitUntil("venues") { VenueStorage.data.size == 3 }
        Thread.sleep(300)
        idle()
        chat.eventsButton.performClick()
        val title = chat.findViewById<TextView>(R.id.chatVenuesPaneFragmentTitle)
        val left = chat.findViewById<View>(R.id.chatVenuesPaneGoLeft)
        val right = chat.findViewById<View>(R.id.chatVenuesPaneGoRight)
        // The answer reads "left-arrow-shown title right-arrow-shown"; false on the left means the
        // first page.
        fun page(tap: View? = null): String { tap?.performClick(); idle(); return "${left.isShown} ${title.text} ${right.isShown}" }
        // The card is the VenueFragment whose venue name matches the panel's current title.
        fun card(): View = chat.fragmentManager.fragments.filterIsInstance<VenueFragment>().first { it.venue!!.name == title.text.toString() }.view!!

        // the venues around for the user's interests, nearest first
        assertEquals("false Corner Café true", page())
        val cafe = card()
        assertEquals("Torstraße 1, Berlin", cafe.text(R.id.venueFragmentTextAddress))
        assertTrue(cafe.text(R.id.venueFragmentTime)!!.matches(Regex("Opens at .*|Open until .*|Closed")))
        waitUntil("pictures") { // Picasso hands results over in batches 200 ms apart (Robolectric's clock)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            // Each picture counts as loaded once its bitmap is 3 px wide, the width of the images
            // the test server serves.
            listOf(R.id.venueFragmentImage1, R.id.venueFragmentImage2).all { (cafe.findViewById<ImageView>(it).drawable as? BitmapDrawable)?.bitmap?.width == 3 }
        }
        val buttons = cafe.findViewById<LinearLayout>(R.id.venueFragmentSocialButtons)
        // Each social button starts one activity; their intents are collected in button order.
        val started = (0 until buttons.childCount).map { buttons.getChildAt(it).performClick(); shadowOf(chat).nextStartedActivity }
        assertEquals(listOf(Intent.ACTION_VIEW, Intent.ACTION_DIAL, Intent.ACTION_VIEW), started.map { it.action })
        // The part after "?" is cut off, so only the scheme and target of each intent are
        // compared.
        assertEquals(listOf("mailto:hello@corner.example", "tel:+49301234567", "http://corner.example"),
            started.map { Uri.decode(it.data.toString()).substringBefore("?") })
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true) // no app to open the website or the map: a toast
        for (tap in listOf(buttons.getChildAt(2), cafe.findViewById(R.id.venueFragmentImageAddress))) {
            // Resetting first makes the check read the toast raised by this tap.
            ShadowToast.reset(); tap.performClick()
            assertEquals(chat.getString(R.string.contactErrorLaunchExternalAll), ShadowToast.getTextOfLatestToast())
        }
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)

        // Paging right reaches the last venue, where the right arrow hides; paging left returns to
        // the first.
        assertEquals("true Dice Bar true", page(right))
        assertEquals("true Park Run false", page(right))
        assertTrue(card().text(R.id.venueFragmentTime)!!.matches(Regex("01 Jun .+ - 01 Jun .+"))) // the event's dates
        assertEquals("true Dice Bar true", page(left))
        assertEquals("false Corner Café true", page(left))

        // send to chat posts a venue message (type 2) that shows as a venue row
        card().findViewById<View>(R.id.venueFragmentSendToChat).performClick()
        waitShown(chat.log, "venue row") { "venue: Corner Café" in it }
        val sent = server.conversation(me.id, server.managerOf(server.globalCommunityId).id).last()
        // The server's last message has type 2 and the venue's id.
        assertEquals(2 to "v-cafe", sent.type to sent.venueId)
    }
}
