/*
 * Drives sign-in through the login screen's buttons against the test server, then checks what
 * reached the server and what the app stored. The Facebook path is a tap on the login button, with
 * the account chosen by setting the current AccessToken. The Google path answers the sign-in
 * activity's result by hand. The server's recorded login, its users found by token or code,
 * MyProfile and the storages are then compared. loginScreen clears the token first, so every test
 * starts signed out.
 */
package com.veldalix.app.signin

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.TextView
import com.facebook.AccessToken
import com.google.android.gms.auth.api.signin.GoogleSignInApi
import com.veldalix.Configuration
import com.veldalix.app.AppTest
import com.veldalix.app.R
import com.veldalix.app.network.SkillsFirebaseMessagingService
import com.veldalix.app.storage.GreetsStorage
import com.veldalix.app.storage.InterestsStorage
import com.veldalix.app.storage.MyProfile
import com.veldalix.app.ui.activity.MainActivity
import com.veldalix.app.ui.activity.UserSuspendedActivity
import com.veldalix.app.ui.fragment.FriendshipConfirmationFragment
import com.veldalix.app.ui.fragment.LoginFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 2 and 3 (sign-in with Facebook and Google), the banned account's sign-in and the "maa" rule. */
class SignInTest : AppTest() {

    /** The app's start up to the login screen (no token saved). */
    private fun loginScreen(): MainActivity {
        // An empty token makes the start end on the login screen.
        Configuration.appToken = ""
        val main = startFromSplash()
        idle()
        assertTrue(shownFragment(main) is LoginFragment)
        return main
    }

    private fun tapFacebook(main: MainActivity) = main.findViewById<View>(R.id.loginFragmentButton).performClick()

    @Test
    fun facebookSignInStoresTokenAndProfileAndShowsFriendshipConfirmation() {
        val app = RuntimeEnvironment.getApplication()
        // A referrer broadcast and a new push token are sent before sign-in; idle lets the app
        // handle both.
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.packageName)
            .putExtra("referrer", "utm_source=ads&utm_campaign=spring"))
        Robolectric.buildService(SkillsFirebaseMessagingService::class.java).create().get().onNewToken("push-1")
        idle()

        val main = loginScreen()
        tapFacebook(main)
        waitUntil("friendship confirmation") { shownFragment(main) is FriendshipConfirmationFragment }
        val user = server.userByToken(Configuration.appToken)!!
        val login = user.lastLogin!!
        assertEquals(user.fbId, login["fbId"].asString)
        assertTrue(login["fbToken"].asString.isNotEmpty())
        // The referrer's & separators arrive as commas: utm_source=ads&utm_campaign=spring becomes
        // utm_source=ads,utm_campaign=spring.
        assertEquals("utm_source=ads,utm_campaign=spring", login["campaign"].asString)
        // The device name is the manufacturer and the model joined by one space.
        assertEquals("${Build.MANUFACTURER} ${Build.MODEL}", login["device"].asJsonObject["name"].asString)
        assertEquals(user.id, MyProfile.data.id)
        // This user's stored interests are exactly maa.
        assertEquals(listOf("maa"), MyProfile.data.interests)
        // The push token is awaited rather than checked at once.
        waitUntil("push token") { user.pushToken == "push-1" }
        // After sign-in the interests storage holds coffee and the greets storage is filled.
        assertTrue(InterestsStorage.data.containsKey("coffee"))
        assertTrue(GreetsStorage.data.isNotEmpty())
    }

    @Test
    fun googleSignInSendsTheServerAuthCode() {
        val main = loginScreen()
        main.findViewById<View>(R.id.loginFragmentGoogle).performClick()
        idle()
        val signIn = shadowOf(main).nextStartedActivity
        // The tap starts the Google sign-in activity; receiveResult then returns RESULT_OK with
        // the server auth code code-a, as if that activity had finished.
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, signIn.action)
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, Intent().putExtra(GoogleSignInApi.EXTRA_SERVER_AUTH_CODE, "code-a"))
        waitUntil("friendship confirmation") { shownFragment(main) is FriendshipConfirmationFragment }
        // The server knows the user by that code, and it is the same user whose app token was
        // saved.
        val user = server.userByGoogleToken("code-a")!!
        assertEquals(user, server.userByToken(Configuration.appToken))
        assertEquals(user.id, MyProfile.data.id)
    }

    @Test
    fun bannedAccountSignInShowsSuspendedScreenAndEndsFacebookSession() {
        val banned = server.addUser("Bea", "Stone", fbId = "fb-banned")
        server.block(banned.id, "UserBannedException", "Your account was banned.")
        // Setting the current AccessToken picks the Facebook account fb-banned for the sign-in.
        AccessToken.setCurrentAccessToken(AccessToken("fb-token", "fb-banned"))
        val main = loginScreen()
        tapFacebook(main)
        // peekNextStartedActivity waits without removing the intent, so the next line can still
        // take it.
        waitUntil("suspended screen") { shadowOf(main).peekNextStartedActivity() != null }
        val next = shadowOf(main).nextStartedActivity
        assertEquals(UserSuspendedActivity::class.java.name, next.component!!.className)
        // The ban ends the Facebook session, leaves no app token and shows the sign-in block
        // again.
        assertNull(AccessToken.getCurrentAccessToken())
        assertEquals("", Configuration.appToken)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.loginFragmentSigninBlock).visibility)
        // The suspended screen built from that intent shows the server's message.
        val suspended = Robolectric.buildActivity(UserSuspendedActivity::class.java, next).setup().get()
        assertEquals("Your account was banned.", suspended.findViewById<TextView>(R.id.textViewSuspendedException).text.toString())
    }

    @Test
    fun signInPutsMaaFirstUnlessTheProfileHasIt() {
        // Each pair holds the interests on the server and those stored after sign-in. coffee,
        // running gains maa at the front, while coffee, maa is kept as it is, so maa is not moved
        // forward.
        listOf(listOf("coffee", "running") to listOf("maa", "coffee", "running"),
               listOf("coffee", "maa") to listOf("coffee", "maa")).forEachIndexed { i, (onServer, stored) ->
            val user = server.addUser("Ann$i", "Lee", interests = onServer, fbId = "fb-$i")
            AccessToken.setCurrentAccessToken(AccessToken("fb-token", "fb-$i"))
            val main = loginScreen()
            tapFacebook(main)
            waitUntil("friendship confirmation") { shownFragment(main) is FriendshipConfirmationFragment }
            assertEquals(user.id, MyProfile.data.id)
            assertEquals(stored, MyProfile.data.interests)
        }
    }
}
