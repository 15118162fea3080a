/*
 * Drives the launch path under Robolectric. The splash screen, after its three-second wait, starts
 * MainActivity and finishes itself, and MainActivity then shows the login fragment with the action
 * bar hidden. A drawing of the window is written as a PNG under target/screenshots. A second
 * splash that is backed out of and destroyed must start nothing once the same time has passed.
 */
package com.veldalix.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import com.veldalix.ExcusesApp
import com.veldalix.app.ui.activity.MainActivity
import com.veldalix.app.ui.activity.SplashScreenActivity
import com.veldalix.app.ui.fragment.LoginFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Native graphics mode makes views draw real pixels, which the screenshot below needs.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchTest : AppTest() {
    @Test
    fun splashOpensMainActivityWithLoginScreen() {
        assertTrue(RuntimeEnvironment.getApplication() is ExcusesApp)
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // Advancing the main looper's clock by three seconds runs the splash screen's delayed step
        // without real waiting.
        shadowOf(splash.mainLooper).idleFor(Duration.ofSeconds(3))
        val next: Intent = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        idle()
        val login = shownFragment(main)
        assertTrue(login is LoginFragment)
        assertFalse(main.supportActionBar!!.isShowing)
        println("Shown: ${main.javaClass.simpleName} with ${login!!.javaClass.simpleName}")

        val root = main.window.decorView
        // `createBitmap` throws on a zero width or height, so this relies on `setup()` having laid
        // out the window.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screenshots").mkdirs()
        File("target/screenshots/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // back during the 3 s: the main screen does not open afterwards
        val left = Robolectric.buildActivity(SplashScreenActivity::class.java).setup()
        left.get().onBackPressed()
        left.pause().stop().destroy()
        // The destroyed splash's looper is still advanced by the full delay, so any delayed start
        // would already have been recorded.
        shadowOf(left.get().mainLooper).idleFor(Duration.ofSeconds(3))
        assertNull(shadowOf(left.get()).nextStartedActivity)
    }
}
