package com.veldalix.app

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.os.Looper
import com.veldalix.Configuration
import com.veldalix.DynamicConfiguration
import com.veldalix.GlobalCommunity
import com.veldalix.Screen
import com.veldalix.app.network.DialogsDataFacade
import com.veldalix.app.network.MembersDataFacade
import com.veldalix.app.services.v1.BasicProfile
import com.veldalix.app.storage.Attention
import com.veldalix.app.storage.Database
import com.veldalix.app.storage.FullProfilesStorage
import com.veldalix.app.storage.GreetsStorage
import com.veldalix.app.storage.InterestsStorage
import com.veldalix.app.storage.MyProfile
import com.veldalix.app.storage.MyUserVerification
import com.veldalix.app.storage.UnreadStorage
import com.veldalix.app.storage.VenueStorage
import com.veldalix.app.ui.activity.MainActivity
import com.veldalix.app.ui.activity.SplashScreenActivity
import com.veldalix.server.ServerStandIn
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import java.time.Duration

/** Runs each test against a fresh server stand-in; waits for the app's background requests on the main looper. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
abstract class AppTest {
    lateinit var server: ServerStandIn

    @Before
    fun startServer() {
        resetAppState()
        server = ServerStandIn.start()
    }

    /** The app's singletons outlive Robolectric's per-test application: empty them, as on a new install. */
    private fun resetAppState() {
        listOf(Configuration, DynamicConfiguration, Attention, GlobalCommunity).forEach {
            it.sharedPreferences.edit().clear().commit()
        }
        listOf(MyProfile, FullProfilesStorage, GreetsStorage, InterestsStorage, MyUserVerification, UnreadStorage, VenueStorage).forEach {
            it.save(null)
            (it.data as? MutableMap<*, *>)?.clear()
            (it.data as? MutableCollection<*>)?.clear()
        }
        Database.nukeTables(Database.writableDatabase)
        Screen.leftScreen()
        DialogsDataFacade.allDataQueryInProgress = false
        MembersDataFacade.allDataQueryInProgress = false
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** The app as after the user's sign-in: a token of the server's and the user's profile saved. */
    fun signedInAs(user: ServerStandIn.User): ServerStandIn.User {
        Configuration.appToken = server.issueToken(user.id)
        MyProfile.save(BasicProfile(user.id, user.name, user.surname, user.userpic, user.userpic, user.interests, null, 0, null, user.intro))
        return user
    }

    /** The app's start as Android runs it: the launcher SplashScreenActivity waits out its 3 s and opens MainActivity. */
    fun startFromSplash(): MainActivity {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        shadowOf(splash.mainLooper).idleFor(Duration.ofSeconds(3))
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [done] holds, while requests run on their background threads. */
    fun waitUntil(what: String = "condition", seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** Waits for the next activity that [from] starts, while requests run on their background threads. */
    fun nextStarted(from: Activity, what: String = "a started activity", seconds: Int = 10): Intent {
        waitUntil(what, seconds) { shadowOf(from).peekNextStartedActivity() != null }
        return shadowOf(from).nextStartedActivity
    }

    fun shownFragment(activity: Activity): Fragment? = activity.fragmentManager.findFragmentById(R.id.mainContainer)
}
