package com.veldalix.app

import android.app.Activity
import android.app.Fragment
import android.os.Looper
import com.veldalix.server.ServerStandIn
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

/** Runs each test against a fresh server stand-in; waits for the app's background requests on the main looper. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
abstract class AppTest {
    lateinit var server: ServerStandIn

    @Before
    fun startServer() {
        server = ServerStandIn.start()
    }

    @After
    fun stopServer() {
        server.stop()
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

    fun shownFragment(activity: Activity): Fragment? = activity.fragmentManager.findFragmentById(R.id.mainContainer)
}
