/*
 * Drives the communities tab of MainActivity against the test server. Each test sets the user's
 * state in some communities, signs in, opens the tab and taps rows found by their shown name. It
 * then checks which activity is started, the extras it carries and what the server records.
 * Results of the join dialog are handed back to the main activity with receiveResult.
 */
package com.veldalix.app

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.veldalix.app.services.v1.BasicProfile
import com.veldalix.app.storage.dialogDAO
import com.veldalix.app.ui.activity.ChatActivity
import com.veldalix.app.ui.activity.CommunityActivity
import com.veldalix.app.ui.activity.MainActivity
import com.veldalix.app.ui.fragment.CommunitiesFragment
import com.veldalix.app.ui.fragment.CommunityInfoFragment
import com.veldalix.app.ui.fragment.DialogsFragment
import com.veldalix.app.ui.fragment.JoinCommunityDialogActivity
import com.veldalix.app.ui.fragment.MainFragment
import com.veldalix.app.ui.fragment.NearbyPeopleFragment
import com.veldalix.server.ServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Job 12, from MainFragment's Communities tab of a returning approved user with interests. */
class CommunitiesJobsTest : AppTest() {
    private lateinit var me: ServerStandIn.User
    private lateinit var mainController: ActivityController<MainActivity>
    /**
     * A getter, so it always reads the activity of the current controller.
     */
    private val main get() = mainController.get()
    private lateinit var communities: CommunitiesFragment

    /** The user allows location, so the people tab asks for no permission. */
    private fun openCommunitiesTab(states: Map<String, String> = emptyMap()) {
        val app = RuntimeEnvironment.getApplication()
        // With fine location granted and both providers enabled, the people tab can start without
        // asking for anything.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { shadowOf(lm).setProviderEnabled(it, true) }
        me = server.addUser("Anna", "Schmidt", 52.52, 13.40, interests = listOf("maa", "coffee"))
        // Set before sign-in and before MainActivity starts, so the first list load already sees
        // these states.
        states.forEach { (id, state) -> server.setCommunityState(me.id, id, state) }
        signedInAs(me)
        // setup takes the activity through create, start and resume.
        mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Thirty seconds, because the main fragment appears only after background requests.
        waitUntil("main fragment", 30) { shownFragment(main) is MainFragment }
        val mainFragment = shownFragment(main) as MainFragment
        mainFragment.tabs.getTab(MainFragment.Fragments.COMMUNITIES.position).view.performClick()
        // The tab click made the adapter create this page, so lookupItem returns it.
        communities = mainFragment.adapter.lookupItem(MainFragment.Fragments.COMMUNITIES.position) as CommunitiesFragment
        // A row named Photo Walks is taken as the sign that the list has loaded.
        waitUntil("community list", 30) { rowView { it.findViewById<TextView>(R.id.communityRowName)?.text == "Photo Walks" } != null }
    }

    private fun rowView(match: (View) -> Boolean): View? {
        val grid = communities.grid
        // The grid has no sized window in the test, so it is measured and laid out at 480 by 4000
        // px; only rows laid out within that area become children that can be matched.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 480, 4000)
        return (0 until grid.childCount).map { grid.getChildAt(it) }.firstOrNull(match)
    }

    private fun tap(name: String) {
        // No matching row fails the test with a NullPointerException.
        rowView { it.findViewById<TextView>(R.id.communityRowName)?.text == name }!!.performClick()
        // Runs the work the click posted to the main looper.
        idle()
    }

    /**
     * The chat intent carries the companion as a Serializable BasicProfile.
     */
    private fun Intent.person() = getSerializableExtra(ChatActivity.EXTRA_PERSON) as BasicProfile

    /**
     * The server's message history between the user and the community's manager.
     */
    private fun managerMessages(communityId: String) = server.conversation(me.id, server.managerOf(communityId).id)

    @Test
    fun newCommunityJoinAcceptOpensChatWithManagerDeclineSendsNothing() {
        openCommunitiesTab()
        tap("Runners of the Park")
        val accepted = nextStarted(main, "join dialog", 30)
        assertEquals(JoinCommunityDialogActivity::class.java.name, accepted.component!!.className)
        // Builds the join dialog from the intent the main activity started, as Android would.
        val info = Robolectric.buildActivity(JoinCommunityDialogActivity::class.java, accepted).setup().get()
        idle()
        assertEquals("Runners of the Park", info.title)
        // The description is loaded into the WebView as data, so its HTML must contain the
        // community name and a paragraph.
        val html = shadowOf(info.findViewById<WebView>(R.id.joinCommunityDialogFragmentWebview)).lastLoadDataWithBaseURL.data
        assertTrue(html, html.contains("Runners of the Park") && html.contains("<p>"))
        info.findViewById<View>(R.id.joinCommunityDialogFragmentAccept).performClick()
        // Accepting finishes the dialog at once, leaving its result for the caller.
        assertTrue(info.isFinishing)
        // Hands the dialog's result code and data back to the main activity.
        shadowOf(main).receiveResult(accepted, shadowOf(info).resultCode, shadowOf(info).resultIntent)
        val chat = nextStarted(main, "chat with the manager", 30)
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(server.managerOf("c-runners").id, chat.person().id)
        // The chat knows which community the join request is for.
        assertEquals("c-runners", chat.getStringExtra(ChatActivity.EXTRA_COMMUNITY_ID))
        // The newest message to the manager carries the pending status, so the join request
        // reached the server.
        assertEquals("pending", managerMessages("c-runners").last().communityStatus)
        // Decline: back out of the dialog; nothing is sent and no chat opens.
        tap("Photo Walks")
        val join = nextStarted(main, "join dialog", 30)
        val dialog = Robolectric.buildActivity(JoinCommunityDialogActivity::class.java, join).setup().get()
        dialog.onBackPressed()
        shadowOf(main).receiveResult(join, shadowOf(dialog).resultCode, shadowOf(dialog).resultIntent)
        // With no event to wait for, a short sleep and an idle give background work a chance
        // before the absence checks.
        Thread.sleep(300); idle()
        assertNull(shadowOf(main).nextStartedActivity)
        // Declining sent nothing to the Photo Walks manager.
        assertTrue(managerMessages("c-photo").isEmpty())
    }

    @Test
    fun pendingOrRejectedCommunityOpensChatWithManager() {
        // With the join already pending, a tap skips the join dialog and opens the chat.
        openCommunitiesTab(mapOf("c-runners" to "pending"))
        tap("Runners of the Park")
        val chat = nextStarted(main, "chat with the manager", 30)
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(server.managerOf("c-runners").id, chat.person().id)
        // The name matching too shows the profile passed is the manager's own.
        assertEquals(server.managerOf("c-runners").name, chat.person().name)
    }

    @Test
    fun bannedCommunityShowsToast() {
        openCommunitiesTab(mapOf("c-runners" to "banned"))
        tap("Runners of the Park")
        assertEquals("You were banned from this community", ShadowToast.getTextOfLatestToast())
        // A banned community opens nothing.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun joinedCommunityScreenWithTabsAndLeave() {
        openCommunitiesTab(mapOf("c-runners" to "joined"))
        // Bob joins the same community and writes to the user, so members, dialogs and badge have
        // something to show.
        val bob = server.addUser("Bob", "Meyer", 52.51, 13.35)
        server.setCommunityState(bob.id, "c-runners", "joined")
        server.sendMessage(bob.id, me.id, "See you at seven")

        tap("Runners of the Park")
        val intent = nextStarted(main, "community screen", 30)
        // Pausing and stopping the main activity puts it in the background, as when the community
        // screen covers it; the restart below then reloads the list.
        mainController.pause().stop()
        val screen = Robolectric.buildActivity(CommunityActivity::class.java, intent).setup().get()
        assertEquals("Runners of the Park", screen.title)
        assertEquals(listOf("MEMBERS", "MESSAGES", "INFO"), (0..2).map { screen.adapter.getPageTitle(it) })
        val members = screen.adapter.lookupItem(0)!!.get() as NearbyPeopleFragment
        waitUntil("members") { members.peopleAdapter.items.isNotEmpty() }
        // The member list holds Bob only, not the signed-in user.
        assertEquals(listOf(bob.id), members.peopleAdapter.items.map { it.id })
        val messages = screen.adapter.lookupItem(1)!!.get() as DialogsFragment
        waitUntil("dialogs") { messages.adapter.fullList.size == 2 }
        // Two dialogs, Bob's first, then the manager's.
        assertEquals(listOf(bob.id, server.managerOf("c-runners").id), messages.adapter.fullList.map { it.userProfile!!.id })
        // The badge must reach 2, the unread total expected over both dialogs.
        waitUntil("unread badge") { screen.tabs.getTab(1).badgeNumber == 2 }
        // Bob's dialog is also stored locally.
        assertNotNull(dialogDAO.findByCompanionId(bob.id))
        screen.tabs.getTab(2).view.performClick()
        val info = screen.adapter.lookupItem(2)!!.get() as CommunityInfoFragment
        // The info page is ready once its HTML mentions the expected text.
        waitUntil("info") { shadowOf(info.webview).lastLoadDataWithBaseURL?.data?.contains("Victory Column") == true }

        shadowOf(screen).clickMenuItem(R.id.menuCommunityLeave)
        // Confirms the leave question with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("screen closed", 30) { screen.isFinishing }
        // Brings the main activity back through restart, start and resume.
        mainController.restart().start().resume()
        // The list is reloaded: the community is left, so a tap offers to join it again.
        waitUntil("list reloaded", 30) { !communities.pullToRefresh.isRefreshing }
        tap("Runners of the Park")
        // Having left, the user is offered the join dialog again.
        assertEquals(JoinCommunityDialogActivity::class.java.name, nextStarted(main, "join dialog", 30).component!!.className)
    }

    @Test
    fun supportButtonOpensChatWithSupportUser() {
        openCommunitiesTab()
        // The support button sits in its own row among the community rows.
        rowView { it.findViewById<View>(R.id.communitySupportRowButton) != null }!!
            .findViewById<View>(R.id.communitySupportRowButton).performClick()
        idle()
        val chat = nextStarted(main, "support chat", 30)
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        // The support chat is with the user whose id is u-support.
        assertEquals("u-support", chat.person().id)
    }
}
