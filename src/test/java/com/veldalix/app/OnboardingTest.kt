/*
 * Runs onboarding end to end under Robolectric against `server`. A returning user with a saved
 * token opens MainActivity, confirms, goes through location permission or settings, picks
 * interests, reviews the profile and asks to join the global community. Helpers set up the
 * device's permission, providers and last known fixes, answer the permission request through the
 * activity-result record, and poll with `waitUntil` while network calls finish off the main
 * thread. State on shared objects carries between tests: NetworkFacade's remembered location is
 * reset before each one, and DynamicConfiguration and MyUserVerification are read or set directly.
 * Several tests loop over cases and open a fresh MainActivity for each.
 */
package com.veldalix.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DialogFragment
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.MediaStore
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.veldalix.DynamicConfiguration
import com.veldalix.app.network.NetworkFacade
import com.veldalix.app.services.v1.BasicProfile
import com.veldalix.app.services.v1.ResponseUserVerification
import com.veldalix.app.storage.MyProfile
import com.veldalix.app.storage.MyUserVerification
import com.veldalix.app.ui.activity.MainActivity
import com.veldalix.app.ui.activity.UserVerificationActivity
import com.veldalix.app.ui.component.InterestsSectionView
import com.veldalix.app.ui.component.TagView
import com.veldalix.app.ui.fragment.CommunityLocationFragment
import com.veldalix.app.ui.fragment.FriendshipConfirmationFragment
import com.veldalix.app.ui.fragment.InterestsFragment
import com.veldalix.app.ui.fragment.LocationSettingsFragment
import com.veldalix.app.ui.fragment.LoginProfileFragment
import com.veldalix.app.ui.fragment.MainFragment
import com.veldalix.server.ServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** Onboarding (PROJECT.md jobs 5-7): location step, interests, profile review and joining the global community. */
class OnboardingTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val berlin = 52.52 to 13.40   // inside the global community
    private val paris = 48.85 to 2.35     // outside it

    @Before
    fun forgetSentLocation() {
        NetworkFacade.lastLocation = null
        NetworkFacade.isSendingLocation = false
    }

    /** A returning user with a saved token and profile; in onboarding unless already in the global community. */
    private fun returningUser(interests: List<String> = listOf(), communityStatus: String = "NONE", userpic: String? = null): ServerStandIn.User {
        // The user gets an intro and an optional picture for the profile review to show; status
        // "NONE" keeps them in onboarding, while "APPROVED" takes them straight to the main
        // screen.
        val u = server.addUser("Ann", "Lee", 10.0, 10.0, interests, communityStatus = communityStatus)
        u.intro = "Hi there"
        u.userpic = userpic
        return signedInAs(u)
    }

    /** Location services on with a fix; permission granted unless told otherwise. */
    private fun deviceAt(at: Pair<Double, Double>, permitted: Boolean = true) {
        if (permitted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        else shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val fix = Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = at.first; longitude = at.second; accuracy = 10f; time = System.currentTimeMillis()
        }
        // The same fix is set for the network and the passive provider so that a last-known lookup
        // finds it whichever of the two is asked.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix)
        shadowOf(lm).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix)
    }

    private fun click(view: View) {
        // `performClick` returns false when the view has no click listener, so the assertion
        // catches a control that does nothing; `idle` then runs the work the click posted.
        assertTrue(view.performClick())
        idle()
    }

    private fun click(activity: Activity, id: Int) = click(activity.findViewById<View>(id))

    /** Answers the app's pending permission request as the system dialog does. */
    private fun answerPermission(activity: Activity, granted: Boolean) {
        // Robolectric records the permission request as an activity started for result. Sending
        // back that request's intent with the platform's permission-result extras runs the
        // activity's permission callback as the system dialog would. A grant is applied to the
        // shadow first so that later permission checks agree with the answer.
        val request = shadowOf(activity).nextStartedActivityForResult
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)))
        idle()
    }

    private fun tags(activity: Activity) = activity.findViewById<InterestsSectionView>(R.id.interestsFragmentList).getInterests()
    private fun tag(activity: Activity, id: String): TagView = tags(activity).first { it.id == id }
    /**
     * `isPlus` marks a chosen tag; the result keeps the list's display order, which the assertions
     * compare against.
     */
    private fun marked(activity: Activity) = tags(activity).filter { it.isPlus == true }.map { it.id }

    /** The next activity started with this class, past earlier requests (permissions). */
    private fun startedActivity(activity: Activity, cls: Class<*>): Intent {
        var started: Intent? = null
        // `nextStartedActivity` removes each intent it returns, so the sequence drains recorded
        // starts, such as permission requests, until one matches `cls` or the record runs out; the
        // poll repeats until a match has arrived.
        waitUntil(cls.simpleName) { started = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }; started != null }
        return started!!
    }

    private fun openMain(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A shown fragment means the authentication answer has come back and MainActivity has
        // routed.
        waitUntil("/authenticate routes") { shownFragment(main) != null }
        return main
    }

    /** Confirmation (location refused on its settings screen if not allowed), two interests saved: the profile review. */
    private fun reachProfileReview(): MainActivity {
        // The device setup chosen by the caller decides the branch: with permission denied the
        // settings screen appears and is left with "maybe later" and a refusal.
        val main = openMain()
        click(main, R.id.friendshipConfirmationFriendsButton)
        if (shownFragment(main) is LocationSettingsFragment) {
            click(main, R.id.buttonMaybeLater)
            answerPermission(main, false)
        }
        // the stored list shows at once; wait out its reload, which marks the saved interests again
        waitUntil("interests listed") { tags(main).size == 7 && !main.findViewById<SwipeRefreshLayout>(R.id.interestsFragmentSwipeContainer).isRefreshing }
        // Coffee and running make two marked interests, the minimum of 2 that the configuration
        // sets, so the save is accepted.
        click(tag(main, "coffee"))
        click(tag(main, "running"))
        click(main, R.id.interestsFragmentSaveButton)
        waitUntil("profile review") { shownFragment(main) is LoginProfileFragment }
        return main
    }

    @Test
    fun confirmationWithLocationSendsConfigurationAndLocationThenOpensInterests() {
        val me = returningUser()
        deviceAt(berlin)
        val main = openMain()
        assertTrue(shownFragment(main) is FriendshipConfirmationFragment)
        click(main, R.id.friendshipConfirmationFriendsButton)
        assertTrue(shownFragment(main) is InterestsFragment)
        // The location goes out in the background after the click, so the server is polled rather
        // than checked at once.
        waitUntil("location sent") { server.user(me.id)!!.location?.latitude == berlin.first }
        // The configuration arrives from the server during this flow; reading the minimum right
        // after waiting on the maximum assumes both come in one update.
        waitUntil("configuration stored") { DynamicConfiguration.maxExcuses == 5 }
        assertEquals(2, DynamicConfiguration.minExcuses)
    }

    @Test
    fun locationSettingsAsksPermissionAndEitherAnswerOpensInterests() {
        val me = returningUser()
        deviceAt(berlin, permitted = false)
        // The same user goes through twice with permission denied in the shadow: "maybe later"
        // with a refusal leaves the server without a location, and "continue" with a grant sends
        // the Berlin fix; either way interests follow.
        for (granted in listOf(false, true)) {
            val main = openMain()
            click(main, R.id.friendshipConfirmationFriendsButton)
            assertTrue(shownFragment(main) is LocationSettingsFragment)
            click(main, if (granted) R.id.buttonContinue else R.id.buttonMaybeLater)
            answerPermission(main, granted)
            waitUntil("interests screen") { shownFragment(main) is InterestsFragment }
            if (granted) waitUntil("location sent") { server.user(me.id)!!.location?.latitude == berlin.first }
            else waitUntil("/move/nodata") { server.user(me.id)!!.location == null }
        }
        // only GPS on and no fix yet: the single update asked for comes from GPS
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        listOf(LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER).forEach { shadowOf(lm).setLastKnownLocation(it, null) }
        val main = openMain()
        click(main, R.id.friendshipConfirmationFriendsButton)
        click(main, R.id.buttonContinue)
        answerPermission(main, true)
        // Network is off and no last-known fix exists, so only this simulated GPS fix can reach
        // the server; Paris's latitude arriving proves GPS was used.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = paris.first; longitude = paris.second; time = System.currentTimeMillis() })
        waitUntil("interests screen") { shownFragment(main) is InterestsFragment }
        waitUntil("GPS fix sent") { server.user(me.id)!!.location?.latitude == paris.first }
    }

    @Test
    fun firstRunInterestsSortedToggledSavedThenProfileReview() {
        val me = returningUser()
        deviceAt(berlin)
        val main = openMain()
        click(main, R.id.friendshipConfirmationFriendsButton)
        waitUntil("interests listed") { tags(main).size == 7 }
        // A new user sees all seven interests, with maa first, and none marked.
        assertEquals(listOf("maa", "coffee", "running", "boardgames", "photography", "music", "hiking"), tags(main).map { it.id })
        assertEquals(listOf<String>(), marked(main))
        // Running is tapped twice and ends unmarked, and maa ends unmarked although it is tapped
        // once, so coffee and hiking are what gets saved.
        listOf("maa", "coffee", "running", "hiking", "running").forEach { click(tag(main, it)) }
        assertEquals(listOf("coffee", "hiking"), marked(main))
        click(main, R.id.interestsFragmentSaveButton)
        waitUntil("profile review") { shownFragment(main) is LoginProfileFragment }
        // The save lands both on the server and in the local MyProfile.
        assertEquals(listOf("coffee", "hiking"), server.user(me.id)!!.interests)
        assertEquals(listOf("coffee", "hiking"), MyProfile.data.interests)
    }

    @Test
    fun myInterestsFromMainMenuKeepsLimitsAndSavesBackToMain() {
        // Already approved with three interests, the user lands on the main screen and reaches
        // interests through the menu, where the saved ones show marked.
        val me = returningUser(listOf("maa", "coffee", "running"), communityStatus = "APPROVED")
        deviceAt(berlin)
        val main = openMain()
        assertTrue(shownFragment(main) is MainFragment)
        assertTrue(shadowOf(main).clickMenuItem(R.id.menuMainMyInterests))
        waitUntil("interests listed") { tags(main).size == 7 }
        waitUntil("configuration stored") { DynamicConfiguration.maxExcuses == 5 }
        assertEquals(listOf("maa", "coffee", "running"), marked(main))

        // fewer than the minimum: a toast and no request
        listOf("maa", "coffee", "running").forEach { click(tag(main, it)) }
        // Unmarking coffee and running leaves only maa, one short of the minimum of 2.
        assertEquals(listOf("maa"), marked(main))
        assertTrue(shadowOf(main).clickMenuItem(R.id.interestsFragmentMenuSave))
        assertEquals("Select a minimum of 2 excuses", ShadowToast.getTextOfLatestToast())
        // The sleep gives a request time to reach the server if one were sent; the server must
        // still hold the old three.
        Thread.sleep(300); idle()
        assertEquals(listOf("maa", "coffee", "running"), server.user(me.id)!!.interests)
        assertTrue(shownFragment(main) is InterestsFragment)

        // a tap past the maximum: a toast and no change
        listOf("coffee", "boardgames", "music", "hiking", "photography").forEach { click(tag(main, it)) }
        assertEquals("Select a maximum of 5 excuses", ShadowToast.getTextOfLatestToast())
        // Photography was the sixth tap and was refused at the maximum of 5, so it stays unmarked.
        assertEquals(listOf("maa", "coffee", "boardgames", "music", "hiking"), marked(main))

        assertTrue(shadowOf(main).clickMenuItem(R.id.interestsFragmentMenuSave))
        waitUntil("main screen") { shownFragment(main) is MainFragment }
        assertEquals(listOf("maa", "coffee", "boardgames", "music", "hiking"), server.user(me.id)!!.interests)
        assertEquals(server.user(me.id)!!.interests, MyProfile.data.interests)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun profileReviewEditsIntroThenJoinsGlobalCommunity() {
        // A 64×64 solid red PNG in a temporary file gives the profile a picture whose centre pixel
        // can be checked once it is loaded.
        val picture = File.createTempFile("userpic", ".png").apply { deleteOnExit() }
        ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().apply { color = java.awt.Color.RED; fillRect(0, 0, 64, 64) } }, "png", picture)
        val me = returningUser(userpic = picture.toURI().toString())
        deviceAt(berlin)
        val main = reachProfileReview()
        val userpic = main.findViewById<ImageView>(R.id.loginProfileFragmentUserpic)
        waitUntil("picture shown") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))   // Picasso hands results over in 200 ms batches
            (userpic.drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) } == Color.RED }
        val intro = main.findViewById<TextView>(R.id.loginProfileFragmentIntro)
        assertEquals("Hi there", intro.text.toString())

        click(main, R.id.loginProfileFragmentEditIntro)
        // The intro editor is a platform DialogFragment found by its tag, so its views are reached
        // through its dialog.
        val editor = main.fragmentManager.findFragmentByTag("intro editor") as DialogFragment
        editor.dialog.findViewById<EditText>(R.id.profileIntroEditorFragmentText).setText("I run and drink coffee")
        click(editor.dialog.findViewById<View>(R.id.profileIntroEditorFragmentSaveButton))
        waitUntil("intro shown") { intro.text.toString() == "I run and drink coffee" }
        assertEquals("I run and drink coffee", server.user(me.id)!!.intro)
        click(main, R.id.loginProfileFragmentChangeUserpic)
        // Confirming the latest alert dialog starts a picker for a result; the next line reads
        // that request without answering it.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE))
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(main).nextStartedActivityForResult.intent.data) // the user's own photos

        click(main, R.id.loginFragmentSkipButton)
        // Joining from the review starts verification with the global community's manager, leaves
        // a pending community message on the server and finishes MainActivity.
        val manager = server.managerOf(server.globalCommunityId)
        val started = startedActivity(main, UserVerificationActivity::class.java)
        assertEquals(manager.id, (started.getSerializableExtra(UserVerificationActivity.EXTRA_PERSON) as BasicProfile).id)
        assertEquals(server.globalCommunityId, started.getStringExtra(UserVerificationActivity.EXTRA_COMMUNITY_ID))
        assertTrue(server.conversation(me.id, manager.id).any { it.communityStatus == "pending" })
        assertTrue(main.isFinishing)
    }

    @Test
    fun profileReviewWithoutLocationShowsCommunityLocationWhoseRefreshTriesAgain() {
        returningUser()
        deviceAt(berlin, permitted = false)
        val main = reachProfileReview()
        // With no location permission the join finds no place and shows CommunityLocationFragment
        // with the enable message; refresh asks again, and a grant lets the join continue to
        // verification.
        click(main, R.id.loginFragmentSkipButton)
        assertTrue(shownFragment(main) is CommunityLocationFragment)
        assertEquals(main.getString(R.string.error_you_need_to_enable),
            main.findViewById<TextView>(R.id.textViewLocationErrorMessage).text.toString())
        click(main, R.id.buttonRefershLocation)
        answerPermission(main, true)
        val started = startedActivity(main, UserVerificationActivity::class.java)
        assertEquals(server.managerOf(server.globalCommunityId).id,
            (started.getSerializableExtra(UserVerificationActivity.EXTRA_PERSON) as BasicProfile).id)
    }

    @Test
    fun outsideTheGlobalCommunityTheStoredVerificationStatusDecides() {
        // From Paris no global community is found, so the stored verification statuses decide.
        // Both APPROVED opens the main screen, and a REJECTED community restarts verification in a
        // cleared task. Any other pair, such as ("", APPROVED) or (APPROVED, PENDING), shows the
        // not-available message with a go-to-login button.
        deviceAt(paris)
        val notAvailable = app.getString(R.string.error_our_service_not_available)
        for ((admin, community) in listOf("APPROVED" to "APPROVED", "SUSPENDED" to "REJECTED", "APPROVED" to "PENDING", "" to "APPROVED")) {
            // Each pass adds and signs in a new user and opens a new MainActivity, with the device
            // left at Paris.
            returningUser()
            MyUserVerification.set(ResponseUserVerification("c-global", community, admin))
            val main = reachProfileReview()
            click(main, R.id.loginFragmentSkipButton)
            // The wait ends when the review is replaced or the activity finishes, which covers all
            // three outcomes below.
            waitUntil("$admin/$community answered") { shownFragment(main) !is LoginProfileFragment || main.isFinishing }
            when {
                admin == "APPROVED" && community == "APPROVED" -> assertTrue(shownFragment(main) is MainFragment)
                community == "REJECTED" -> {
                    val started = startedActivity(main, UserVerificationActivity::class.java)
                    assertTrue(started.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
                }
                else -> {
                    assertTrue(shownFragment(main) is CommunityLocationFragment)
                    assertEquals(notAvailable, main.findViewById<TextView>(R.id.textViewLocationErrorMessage).text.toString())
                    assertEquals(app.getString(R.string.str_go_to_login_screen),
                        main.findViewById<TextView>(R.id.buttonRefershLocation).text.toString())
                }
            }
        }
    }
}
