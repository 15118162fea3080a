/*
 * Shows a fullscreen splash for 3000 ms, then opens MainActivity and finishes. Meanwhile, if
 * fine-location permission is granted and location services are on, it asks the fused provider for
 * the last location. If that yields nothing, it falls back to the passive provider's last known
 * fix, and as a last resort it requests a single network update. Whichever result arrives is
 * handed to afterGotLocation.
 */
package com.veldalix.app.ui.activity

import android.Manifest
import android.annotation.TargetApi
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.Window
import android.view.WindowManager
import com.veldalix.app.location.LocationAdapter
import com.veldalix.app.location.isLocationServicesEnabled
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

@TargetApi(18)
class SplashScreenActivity : AppCompatActivity() {
    val SPLASH_TIME_MS = 3000L
    /**
     * Created with the activity on the main thread, so it posts to the main looper; it only ever
     * carries the delayed navigation runnable.
     */
    val handler = Handler()


    val locationManager: LocationManager by lazy {
        this.getSystemService(LOCATION_SERVICE) as LocationManager
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // The window feature and fullscreen flags are set before super.onCreate, because
        // requestWindowFeature must run before any content is added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        super.onCreate(savedInstanceState)

        if (checkLocationPermission()
                && locationManager.isLocationServicesEnabled()) {
            val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
            fusedLocationProviderClient.getLastLocation().addOnCompleteListener(object : OnCompleteListener<Location> {
                override fun onComplete(task: Task<Location>) {
                    // A failed task counts as no location.
                    val location = if (task.isSuccessful) task.result else null
                    if (location != null) {
                        afterGotLocation(location)
                    } else {
                        // Reached when the fused task failed or returned null; the passive
                        // provider returns a fix that other apps already obtained, without
                        // starting a new request.
                        var lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                        if (lastKnownLocation == null) {
                            // Requested only when no cached fix exists at all; the callback is
                            // delivered on mainLooper, and the Location it receives is typed as
                            // nullable.
                            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, object : LocationAdapter() {
                                override fun onLocationChanged(location: Location?) {
                                    afterGotLocation(location)
                                }
                            }, mainLooper)
                        } else {
                            afterGotLocation(lastKnownLocation)
                        }
                    }
                }
            })
        }

        // Navigation runs on a fixed 3000 ms timer whether or not the location lookup has
        // finished; onDestroy cancels it when the user leaves the splash with back.
        handler.postDelayed(
                object : Runnable {
                    override fun run() {
                        this@SplashScreenActivity.startActivity(Intent(this@SplashScreenActivity, MainActivity::class.java))
                        finish()
                    }
                },
                SPLASH_TIME_MS
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token matches every pending runnable and message on this handler, so the posted
        // navigation cannot start MainActivity after this activity is destroyed.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Checks only ACCESS_FINE_LOCATION, so a user who granted only coarse location skips the
     * location lookup entirely.
     */
    fun checkLocationPermission() : Boolean {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED)
    }

    fun afterGotLocation(location: Location?) {}
}
