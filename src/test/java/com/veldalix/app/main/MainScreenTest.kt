/*
 * Drives the real MainActivity under Robolectric against the test server to check what the three
 * main tabs show: people nearby, dialogs and communities. openMain signs a server user in, grants
 * fine location, sets the location providers and waits for MainFragment, so each test seeds the
 * server before calling it and the data is fetched on first load. The helpers reach views through
 * the tab strip, RecyclerViews and the toolbar menu, and read started activities and permission
 * requests from Robolectric shadows. Loads are awaited with waitUntil, and idleFor moves the main
 * looper clock forward for scrolls, animations and time-outs.
 */
package com.veldalix.app.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.Context
import android.location.*
import android.os.*
import android.provider.Settings
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.veldalix.app.AppTest
import com.veldalix.app.R
import com.veldalix.app.astuetz.PagerSlidingTabStrip
import com.veldalix.app.network.DialogsDataFacade
import com.veldalix.app.services.v1.BasicProfile
import com.veldalix.app.ui.activity.*
import com.veldalix.app.ui.fragment.*
import com.veldalix.server.ServerStandIn
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowView
import java.io.File
import java.time.Duration

/** Job 8: the main screen of a returning user (approved, with interests) at 52.52, 13.405. */
class MainScreenTest : AppTest() {
    /**
     * Set by signIn; tests that seed messages to or from this user call signIn before openMain,
     * which otherwise signs in by itself.
     */
    private lateinit var me: ServerStandIn.User

    private fun signIn() = server.addUser("Anna", "Berg", 52.52, 13.405).also { me = it }

    private fun openMain(locationOn: Boolean = true): MainActivity {
        // Reuses a user already signed in, so the server data seeded for it is what the screen
        // shows.
        if (!::me.isInitialized) signIn()
        signedInAs(me)
        // Granted up front so the nearby list can read location without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        setLocation(locationOn)
        // setup drives the activity through create, start and resume before the first fragment is
        // awaited.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("main screen") { shownFragment(main) is MainFragment }
        return main
    }

    /**
     * Enables or disables both network and GPS providers; when on, the network provider's last
     * known fix is the signed-in user's own point.
     */
    private fun setLocation(on: Boolean) {
        val lm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER).forEach { lm.setProviderEnabled(it, on) }
        if (on) lm.setLastKnownLocation("network", Location("network").apply { latitude = 52.52; longitude = 13.405 })
    }

    /**
     * Advances the main looper's clock, running posted and delayed tasks that fall due within that
     * time.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * The tab strip's first child holds one view per tab, in tab order.
     */
    private fun tab(main: MainActivity, i: Int) = (main.findViewById<View>(R.id.mainFragmentTabs) as ViewGroup).getChildAt(0).let { (it as ViewGroup).getChildAt(i) }
    private fun list(main: MainActivity, id: Int) = main.findViewById<RecyclerView>(id)
    /**
     * Reads one view id's text from each row currently laid out, skipping rows without it, so only
     * rows on screen count.
     */
    private fun texts(list: RecyclerView, id: Int) = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
    private fun menu(main: MainActivity) = main.findViewById<Toolbar>(android.support.v7.appcompat.R.id.action_bar).menu
    private fun firstShown(list: RecyclerView) = (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
    /** The person the started activity shows (ChatActivity's and ProfileActivity's EXTRA_PERSON are both "person"). */
    private fun startedWith(main: MainActivity, activity: Class<*>) = shadowOf(main).nextStartedActivity.let {
        assertEquals(activity.name, it.component!!.className)
        (it.getSerializableExtra(ChatActivity.EXTRA_PERSON) as BasicProfile).id
    }
    /**
     * Checks a no-data stub: shown, with the given picture and text; a null button means the
     * action button must be hidden, since its text is read only while visible.
     */
    private fun assertStub(stub: View, picture: Int, text: Int, button: Int?) {
        assertEquals(View.VISIBLE, stub.visibility)
        assertEquals(picture, shadowOf(stub.findViewById<ImageView>(R.id.stubNoDataViewPicture).drawable).createdFromResId)
        assertEquals(stub.context.getString(text), stub.findViewById<TextView>(R.id.stubNoDataViewText).text.toString())
        val b = stub.findViewById<TextView>(R.id.stubNoDataViewActionButton)
        assertEquals(button?.let { stub.context.getString(it) }, b.text.toString().takeIf { b.visibility == View.VISIBLE })
    }

    /** A drag down the list, as a finger pulls it. */
    private fun pull(v: View) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 50f, 0))
        // Ten moves of 60 px take the finger from y 50 to 650, far enough to start a refresh.
        for (y in 1..10) v.dispatchTouchEvent(MotionEvent.obtain(t, t + y * 10, MotionEvent.ACTION_MOVE, 100f, 50f + y * 60, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100f, 650f, 0))
    }

    @Test
    fun tabsScrollToTopAndMainMenu() {
        // 25 people, each 0.01 degrees further north, more than one page holds.
        repeat(25) { server.addUser("P$it", "S", 52.52 + it * 0.01, 13.405) }
        val main = openMain()
        // Each tab holds a group whose first child is the title TextView.
        val titles = (0..2).map { ((tab(main, it) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as TextView }
        assertEquals(listOf("People nearby", "Dialogs", "Communities"), titles.map { it.text.toString() })
        titles[1].performClick(); idle()
        assertEquals(1, main.findViewById<ViewPager>(R.id.mainFragmentViewPager).currentItem)
        tab(main, 0).performClick(); idle()

        val people = list(main, R.id.nearbyFragmentPeople)
        waitUntil("people") { people.adapter.itemCount > 0 }
        people.scrollToPosition(19); idle()
        assertTrue(firstShown(people) > 0)
        // Tapping the already selected tab scrolls its list back to the top; the 2 s let the
        // scroll finish.
        tab(main, 0).performClick(); idleFor(2000)
        assertEquals(0, firstShown(people))

        // The own-profile menu item opens ProfileActivity for the signed-in user.
        menu(main).performIdentifierAction(R.id.menuMainMyProfile, 0)
        assertEquals(me.id, startedWith(main, ProfileActivity::class.java))
        menu(main).performIdentifierAction(R.id.menuMainMyInterests, 0); idle()
        assertTrue(shownFragment(main) is InterestsFragment)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun peopleNearbyPagesRefreshesAndOpensChat() {
        val ps = (0 until 25).map { server.addUser("P$it", "S", 52.52 + it * 0.01, 13.405) }
        ShadowView.setUseRealDrawTraversals(true) // the pull's spinner animation ends only when drawn
        try {
            val main = openMain()
            val people = list(main, R.id.nearbyFragmentPeople)
            waitUntil("first page") { people.adapter.itemCount > 0 }
            // Sorted nearest first, and P0 stands at the user's own point.
            assertEquals(listOf("P0", "P1", "P2", "P3"), texts(people, R.id.personViewName).take(4))
            assertEquals(22, people.adapter.itemCount) // 20 people, then a blank and a progress row
            // Reaching the progress row asks for page 2; the 5 remaining people then replace the
            // two extra rows, giving 25.
            people.smoothScrollToPosition(21); idleFor(2000)
            waitUntil("second page") { people.adapter.itemCount == 25 }

            people.scrollToPosition(0); idle()
            // A new user at exactly the user's own point ties with P0 for nearest after the
            // reload, hence either of the first two rows.
            server.addUser("Zed", "Near", 52.52, 13.405)
            pull(main.findViewById<SwipeRefreshLayout>(R.id.nearbyFragmentSwipeContainer))
            // A pull reloads from page 1: 20 people plus the two extra rows.
            waitUntil("reload") { people.adapter.itemCount == 22 }
            assertTrue("Zed" in texts(people, R.id.personViewName).take(2))

            // Row 2 is P1, after Zed and P0, and tapping it opens a chat with that person.
            people.getChildAt(2).performClick()
            assertEquals(ps[1].id, startedWith(main, ChatActivity::class.java))
        } finally {
            ShadowView.setUseRealDrawTraversals(false)
        }
    }

    @Test
    fun peopleNearbyStubsForLocationOffThenNobodyAround() {
        val main = openMain(locationOn = false)
        val stub = main.findViewById<View>(R.id.nearbyFragmentStub)
        val button = stub.findViewById<View>(R.id.stubNoDataViewActionButton)
        // The action button shows once the location-off stub is set up.
        waitUntil("stub") { button.visibility == View.VISIBLE }
        idleFor(1500) // the single location update gives up after 1 s, and its listener is removed
        assertEquals(listOf<LocationListener>(), shadowOf(main.getSystemService(Context.LOCATION_SERVICE) as LocationManager).requestLocationUpdateListeners)
        assertStub(stub, R.drawable.nobody_location, R.string.noPeopleLocationDisabled, R.string.noPeopleLocationDisabledButton)
        // Its button opens the system location settings.
        button.performClick()
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.action)

        setLocation(true) // turned on in the settings; back to the app, whose location permission was denied once
        val fine = Manifest.permission.ACCESS_FINE_LOCATION
        // With the permission denied and a rationale due, coming back from settings shows the
        // denial toast and asks again.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(fine)
        shadowOf(main.packageManager).setShouldShowRequestPermissionRationale(fine, true)
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null)
        assertEquals(main.getString(R.string.permission_location_denied), ShadowToast.getTextOfLatestToast())
        // Robolectric records the permission request as an activity started for result; earlier
        // started activities are skipped until that one.
        val ask = generateSequence { shadowOf(main).nextStartedActivityForResult }.first { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(fine)
        // Answering with a grant lets the list load; the server has no other users, so the
        // nobody-around stub follows.
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(fine))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_GRANTED)))
        waitUntil("nobody around") { stub.findViewById<TextView>(R.id.stubNoDataViewText).text == main.getString(R.string.noPeopleNearby) }
        assertStub(stub, R.drawable.nobody_around, R.string.noPeopleNearby, R.string.noPeopleNearbyButton)
        // Its button leads to the interests screen.
        button.performClick(); idle()
        assertTrue(shownFragment(main) is InterestsFragment)
    }

    @Test
    fun dialogsListPagesCountsUnreadFiltersAndOpensChat() {
        signIn()
        // 22 users without a location each send one message to the signed-in user, from U0 to U21
        // in order.
        val us = (0 until 22).map { server.addUser("U$it", "D").also { u -> server.sendMessage(u.id, me.id, "hi $it") } }
        // U0 writes again and the user answers U1, so U1 and then U0 hold the newest messages.
        server.sendMessage(us[0].id, me.id, "still there?")
        server.sendMessage(me.id, us[1].id, "yes")
        val main = openMain()
        tab(main, 1).performClick(); idle()
        val dialogs = list(main, R.id.dialogFragmentDialogs)
        waitUntil("dialogs") { dialogs.adapter.itemCount == 20 }
        assertEquals(listOf("U1", "U0", "U21", "U20"), texts(dialogs, R.id.dialogRowName).take(4))
        assertEquals(listOf("yes", "still there?", "hi 21", "hi 20"), texts(dialogs, R.id.dialogRowLastMessage).take(4))
        val badge = main.findViewById<PagerSlidingTabStrip>(R.id.mainFragmentTabs).getTab(1)
        waitUntil("badge") { badge.badgeNumber == 21 } // U0 two unread, U1 one, U21..U4 one each

        // Scrolling to the end loads the last two dialogs, U3 and U2, one unread each, so the
        // badge grows by 2.
        dialogs.smoothScrollToPosition(19); idleFor(2000)
        waitUntil("second page") { dialogs.adapter.itemCount == 22 }
        waitUntil("badge") { badge.badgeNumber == 23 }

        // Rebuilding the menu brings in the dialogs fragment's search item.
        main.invalidateOptionsMenu(); idle()
        val search = menu(main).findItem(R.id.menuDialogsFragmentSearch)
        search.expandActionView(); idle()
        (search.actionView as SearchView).setQuery("u2", false)
        waitUntil("filter") { dialogs.adapter.itemCount == 3 }
        dialogs.scrollToPosition(0); idle()
        assertEquals(listOf("U21", "U20", "U2"), texts(dialogs, R.id.dialogRowName))
        // Row 1 is U20, whose chat opens.
        dialogs.getChildAt(1).performClick()
        assertEquals(us[20].id, startedWith(main, ChatActivity::class.java))
    }

    @Test
    fun communitiesListedByTopicWithSupport() {
        val main = openMain()
        tab(main, 2).performClick(); idle()
        val grid = list(main, R.id.communitiesFragmentGrid)
        waitUntil("communities") { grid.adapter.itemCount > 0 }
        // Each position is scrolled into view before its holder is read, since the grid binds only
        // rows on screen.
        val rows = (0 until grid.adapter.itemCount).map { grid.scrollToPosition(it); idle(); grid.findViewHolderForAdapterPosition(it).itemView }
        // Topic headers and community rows keep their names in different views; the support row
        // has neither, giving null.
        val names = rows.map { (it.findViewById(R.id.communityTopicRowName) ?: it.findViewById<TextView>(R.id.communityRowName))?.text?.toString() }
        assertEquals(listOf("Sport", "Runners of the Park", "Games", "Board Game Night", "Arts", "Photo Walks", null), names)
        assertTrue(rows.last().findViewById<View>(R.id.communitySupportRowButton).isShown)
        // The no-communities text stays hidden while the grid has rows.
        assertEquals(View.GONE, main.findViewById<View>(R.id.textViewNoCommunitiesFound).visibility)
    }

    @Test
    fun noDialogsAndNoCommunitiesShowTheirStubs() {
        // Reads the server's seed data so a copy with fewer communities can be served.
        val seed = JsonParser().parse(File(ServerStandIn.SEED_FILE).readText()).asJsonObject
        seed.add("communities", JsonArray().apply { add(seed["communities"].asJsonArray[0]) }) // the global one only
        server.stop()
        // Restarts the server from a temporary seed file that is removed when the JVM exits.
        server = ServerStandIn.start(File.createTempFile("seed", ".json").apply { writeText(seed.toString()); deleteOnExit() })
        val main = openMain()
        tab(main, 2).performClick(); idle()
        val none = main.findViewById<View>(R.id.textViewNoCommunitiesFound)
        // With only the global community, the grid stays empty and the no-communities text shows.
        waitUntil("no communities") { none.isShown }
        assertEquals(0, list(main, R.id.communitiesFragmentGrid).adapter.itemCount)

        tab(main, 1).performClick()
        // Waits for the dialogs facade to answer, then idles so the fragment applies the empty
        // result.
        waitUntil("dialogs answered") { !DialogsDataFacade.allDataQueryInProgress }
        idle()
        assertEquals(0, list(main, R.id.dialogFragmentDialogs).adapter.itemCount)
        // The dialogs stub for no dialogs has no action button.
        assertStub(main.findViewById(R.id.dialogFragmentNoDialogs), R.drawable.no_messages, R.string.noDialogsYet, null)
    }
}
