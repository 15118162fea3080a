/*
 * Checks two flows that hand over to other activities. Tapping a link in the login screen's legal
 * text opens LegalActivity with the matching URL and title. A signed-in user whom the server has
 * blocked is routed from MainActivity to UserSuspendedActivity, whose button leads on according to
 * the kind of block. Robolectric only records started intents, so each test reads the next one and
 * builds the target activity from it by hand.
 */
package com.veldalix.app

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.WebView
import android.widget.*
import com.veldalix.Configuration
import com.veldalix.app.services.v1.BasicProfile
import com.veldalix.app.ui.activity.*
import com.veldalix.app.ui.fragment.LoginFragment
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** Jobs 15, 16: the legal pages from the login screen, the suspended screen from the sign-in routing. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LegalAndSuspendedTest : AppTest() {

    /** Taps the login screen's legal text on the link that reads [label]. */
    private fun tapLink(text: TextView, label: String) {
        // Finds the pixel under the middle of the label. The character halfway through it gives a
        // line and an x from the text layout, and y is the middle of that line. Both are shifted
        // by the view's total padding because layout coordinates start inside it. A down and an up
        // at the same point form the tap.
        val layout = text.layout
        val offset = text.text.indexOf(label) + label.length / 2
        val line = layout.getLineForOffset(offset)
        val x = layout.getPrimaryHorizontal(offset) + text.totalPaddingLeft
        val y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + text.totalPaddingTop
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            text.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    @Test
    fun loginScreenLinksOpenTheLegalPages() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main.mainLooper).idleFor(Duration.ofMillis(100))
        assertTrue(shownFragment(main) is LoginFragment)
        val legal = main.findViewById<TextView>(R.id.loginFragmentLegalStuff)

        for ((label, url) in listOf("Terms and Conditions" to "https://app.example/tc.html", "Privacy Policy" to "https://app.example/privacy.html")) {
            tapLink(legal, label)
            // `nextStartedActivity` removes the intent it returns, so each pass of the loop reads
            // the intent from its own tap.
            val page = Robolectric.buildActivity(LegalActivity::class.java, shadowOf(main).nextStartedActivity!!).setup().get()
            idle()
            assertEquals(url, shadowOf(page.findViewById<WebView>(R.id.legalDialogFragmentWebview)).lastLoadedUrl)
            assertEquals(label, page.supportActionBar!!.title)
        }
    }

    @Test
    fun suspendedScreenFollowsTheServersException() {
        // Each case pairs the exception the server blocks with, the label the suspended screen's
        // button must show, and the activity that button must start.
        for ((exception, button, next) in listOf(Triple("UserBannedException", "Go to login screen", MainActivity::class.java),
                Triple("UserSuspendedException", "Continue to profile", ProfileActivity::class.java),
                Triple("UserRejectedException", "Continue", UserVerificationActivity::class.java))) {
            val user = server.addUser("Eve", exception)
            signedInAs(user)
            // The token is read before the block so that the banned case can check afterwards that
            // the server no longer knows it.
            val token = Configuration.appToken
            server.block(user.id, exception, "Your account: $exception")

            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Sign-in routing answers asynchronously, so the record is polled; `peek` leaves the
            // intent in place for the read on the next line.
            waitUntil("suspended screen") { shadowOf(main).peekNextStartedActivity() != null }
            val opened = shadowOf(main).nextStartedActivity
            assertEquals(UserSuspendedActivity::class.java.name, opened.component!!.className)
            val screen = Robolectric.buildActivity(UserSuspendedActivity::class.java, opened).setup().get()
            assertEquals("Your account: $exception", screen.findViewById<TextView>(R.id.textViewSuspendedException).text.toString())
            screen.findViewById<Button>(R.id.buttonContinue).apply { assertEquals(button, text.toString()) }.performClick()
            waitUntil("left the suspended screen") { screen.isFinishing }
            val after = shadowOf(screen).nextStartedActivity
            assertEquals(next.name, after.component!!.className)
            // A banned user is signed out, with the token gone on the server and cleared to ""
            // locally; a suspended user opens their own profile; a rejected user restarts
            // verification in a cleared task.
            when (next) {
                MainActivity::class.java -> {
                    assertNull(server.userByToken(token))
                    assertEquals("", Configuration.appToken)
                }
                ProfileActivity::class.java -> {
                    assertEquals(user.id, (after.getSerializableExtra(ProfileActivity.EXTRA_PERSON) as BasicProfile).id)
                    // `getBooleanExtra` defaults to true here, so `assertFalse` proves the extra
                    // was actually put and set to false.
                    assertFalse(after.getBooleanExtra(ProfileActivity.EXTRA_FILTER_INTERESTS, true))
                }
                else -> assertTrue(after.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
            }
        }
    }
}
