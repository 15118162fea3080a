package com.veldalix.app.location

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.IBinder
import com.veldalix.app.misc.bestProvider
import com.veldalix.app.network.NetworkFacade

/**
 * Started by AppBase when location is allowed: sends the last known location to the server, or
 * the no-location flag when there is none, then stops. NetworkFacade sends in the background and
 * only with auth.
 */
class UserLocationServiceScheduler : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val location = locationManager.getLastKnownLocation(locationManager.bestProvider)
        if (location != null) {
            NetworkFacade.sendLocation(location)
        } else {
            NetworkFacade.sendZombieLocation()
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
