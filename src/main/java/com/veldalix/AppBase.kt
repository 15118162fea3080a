/*
 * Sets up the process at start: onCreate stores the running Application in the companion's
 * instance, logs signing-certificate digests, starts the location scheduler when permitted, and
 * initializes crash reporting and analytics. The companion builds Configuration and
 * GlobalCommunity lazily and forwards flavor to the subclass, so none of them may be read before
 * onCreate assigns instance.
 */
package com.veldalix

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.content.ContextCompat
import android.util.Base64
import android.util.Log
import com.veldalix.app.location.UserLocationServiceScheduler
import com.veldalix.app.misc.AnalyticsTracker
import com.veldalix.app.misc.FlavorInterface
import com.veldalix.app.storage.MyProfile
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import io.fabric.sdk.android.Fabric
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

abstract class AppBase : Application() {
    companion object {
        val timestart = System.currentTimeMillis()
        val uptime: Long
            get() = (System.currentTimeMillis() - timestart)

        /**
         * Assigned at the start of onCreate's main block; because it is lateinit, reading it
         * earlier throws.
         */
        lateinit var instance: AppBase

        val config: Configuration by lazy { Configuration(instance) }

        val globalCommunity: GlobalCommunity by lazy { GlobalCommunity(instance) }

        val flavor: FlavorInterface get() = instance.flavor
    }

    override fun onCreate() {
        super.onCreate()

        // Log the hashes of the app's signing certificates
        try {
            @Suppress("DEPRECATION")
            val info = packageManager.getPackageInfo("com.veldalix.app", PackageManager.GET_SIGNATURES)
            // Signatures may be null, in which case nothing is logged; each certificate gets a
            // fresh SHA digest that is logged Base64-encoded.
            info.signatures?.forEach {
                val md = MessageDigest.getInstance("SHA")
                md.update(it.toByteArray())
                Log.e("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT))
            }
        } catch (e: PackageManager.NameNotFoundException) {
        } catch (e: NoSuchAlgorithmException) {
        }

        try {
            // Set before anything else here so that objects reading AppBase.instance during their
            // own initialization, such as Configuration and DynamicConfiguration, find it.
            instance = this
            Log.i(TAG, "Excuses started, isDebug: ${Constants.IS_DEBUG}")

            // Initialize schedule for periodic tasks (update location)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // A start the platform refuses (e.g. from the background) is printed, and the rest
                // of the start still runs.
                try {
                    startService(Intent(this, UserLocationServiceScheduler::class.java))
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
            }

            Fabric.with(this, Crashlytics())

            AnalyticsTracker.init()
            // The analytics user id is set only when a profile is cached and its id is neither
            // null nor empty.
            if (MyProfile.isCached) {
                var id = MyProfile.data.id
                if ((id ?: "").length > 0) {
                    AnalyticsTracker.setUserId(MyProfile.data.id)
                }
            }

        } catch (e: Exception) {
            // Any failure in this block is printed and swallowed, so startup continues with
            // whatever was initialized before the failure.
            e.printStackTrace()
        }
    }

    private fun configureCrashReporting() {
        val crashlyticsKit = Crashlytics.Builder()
                .core(CrashlyticsCore.Builder()
                        .disabled(false)
                        .build())
                .build()

        Fabric.with(this, crashlyticsKit)
    }

    abstract val flavor: FlavorInterface

    /**
     * javaClass is the runtime class, so a subclass such as ExcusesApp logs under its own simple
     * name.
     */
    val TAG: String = javaClass.simpleName

    val appVersion: PackageInfo by lazy {
        packageManager.getPackageInfo(packageName, 0)
    }
}

/**
 * The context argument is ignored, and the singleton object is returned as it is.
 */
fun Configuration(context: Context): Configuration = Configuration

fun GlobalCommunity(context: Context): GlobalCommunity = GlobalCommunity
