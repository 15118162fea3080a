/*
 * Starts the app from the splash screen for a user who already has a saved token and profile, and
 * checks which screen or activity the server's answer about that user leads to. Each case first
 * builds its user with returning(). It then changes that user's state on the server with
 * setAdminStatus, setCommunityStatus or block before calling startFromSplash. Screens are awaited
 * with waitUntil on shownFragment, while started activities are read with nextStarted.
 */
package com.veldalix.app.signin

import android.content.Intent
import android.database.DatabaseUtils
import com.veldalix.Configuration
import com.veldalix.GlobalCommunity
import com.veldalix.app.AppTest
import com.veldalix.app.R
import com.veldalix.app.storage.Database
import com.veldalix.app.storage.MyProfile
import com.veldalix.app.storage.ProfileDAO
import com.veldalix.app.ui.activity.MainActivity
import com.veldalix.app.ui.activity.UserVerificationActivity
import com.veldalix.app.ui.fragment.FriendshipConfirmationFragment
import com.veldalix.app.ui.fragment.LoginFragment
import com.veldalix.app.ui.fragment.MainFragment
import com.veldalix.server.ServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 4: the returning user's start, routed by BaseMainActivity.sendUserVerificationRequest. */
class ReturningUserTest : AppTest() {

    /** A user who signed in before: the saved token and profile. */
    private fun returning(interests: List<String> = listOf("maa", "coffee")): ServerStandIn.User {
        // Each call adds a new user on the server, so each round of a test works with its own
        // account.
        return signedInAs(server.addUser("Ann", "Lee", 52.52, 13.40, interests))
    }

    @Test
    fun returningUserWithInterestsSeesTheMainScreen() {
        returning()
        val main = startFromSplash()
        waitUntil("main screen") { shownFragment(main) is MainFragment }
        // The global community id is taken from the server during the start.
        assertEquals(server.globalCommunityId, GlobalCommunity.globalCommunityId)
    }

    @Test
    fun startRoutesByAdminAndCommunityStatus() {
        // community status approved without interests, pending, or approved while the admin suspended
        listOf(Triple("APPROVED", "APPROVED", listOf<String>()) to FriendshipConfirmationFragment::class.java,
               Triple("APPROVED", "PENDING", listOf("maa")) to FriendshipConfirmationFragment::class.java,
               Triple("SUSPENDED", "APPROVED", listOf("maa")) to MainFragment::class.java,
               Triple("SUSPENDED", "LEFT", listOf("maa")) to FriendshipConfirmationFragment::class.java
        ).forEach { (status, shown) ->
            val u = returning(status.third)
            // Each row holds admin status, community status and interests. An approved pair with
            // no interests still gets the friendship confirmation, while a suspended admin status
            // with an approved community status reaches the main screen.
            server.setAdminStatus(u.id, status.first)
            server.setCommunityStatus(u.id, status.second)
            val main = startFromSplash()
            // The wait message names the expected fragment and the row, so a timeout shows which
            // case failed.
            waitUntil("${shown.simpleName} for $status") { shown.isInstance(shownFragment(main)) }
        }
        // community status rejected: the verification chat in a new task
        val u = returning()
        server.setCommunityStatus(u.id, "REJECTED")
        val main = startFromSplash()
        val next = nextStarted(main)
        assertEquals(UserVerificationActivity::class.java.name, next.component!!.className)
        // Only the CLEAR_TASK bit is tested, so other flags may be set as well.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(main.isFinishing)
    }

    @Test
    fun otherErrorsOfTheStart() {
        // an unknown token logs out: token cleared, tables emptied, the login screen shown
        returning()
        // Writing the profile puts a row in the Profile table, so the zero count below shows that
        // the logout emptied it.
        ProfileDAO.update(MyProfile.data)
        // A token the server does not know.
        Configuration.appToken = "stale"
        var main = startFromSplash()
        val restart = nextStarted(main)
        assertEquals("", Configuration.appToken)
        assertEquals(0L, DatabaseUtils.queryNumEntries(Database.writableDatabase, "Profile"))
        assertTrue(main.isFinishing)
        // The restart intent is started by hand; with the token now empty, the start ends on the
        // login screen.
        main = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        idle()
        assertTrue(shownFragment(main) is LoginFragment)

        // an error the app does not know: "the app is down"
        val u = returning()
        // block makes the server answer this user's requests with the named exception and message.
        server.block(u.id, "MaintenanceException", "Back soon")
        main = startFromSplash()
        waitUntil("toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(main.getString(R.string.error_app_is_down), ShadowToast.getTextOfLatestToast())

        // already in a community: MainActivity again in a new task
        server.block(u.id, "CommunityAlreadyJoinedException", "Joined")
        main = startFromSplash()
        assertEquals(MainActivity::class.java.name, nextStarted(main).component!!.className)
        assertTrue(main.isFinishing)
    }
}
