/*
 * Finds the device location, then fetches a page of nearby members for it. request first tries the
 * last known fix from the best provider. If there is none, it tries the fused provider through a
 * Google API client, and after that a single network-provider update with a one-second timeout. A
 * location or null found along the way goes to onGotLocation, which either reports
 * LocationNotAvailable to observers or starts networkQuery. networkQuery refuses to overlap with a
 * running query, stores results and notifies observers on the UI thread.
 */
package com.veldalix.app.network

import android.annotation.SuppressLint
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import com.veldalix.AppBase
import com.veldalix.Constants
import com.veldalix.app.location.LocationAdapter
import com.veldalix.app.misc.bestProvider
import com.veldalix.app.misc.isPlayServicesAvailable
import com.veldalix.app.misc.toUiThread
import com.veldalix.app.storage.StorageManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices

object MembersDataFacade : AllDataFacadeBase() {

    /**
     * Sent to observers with a null result when no location could be found; the cause is optional.
     */
    class LocationNotAvailable(e: Throwable? = null)
        : Exception("Location services are not available at the moment", e)

    /**
     * Kept between requests so a client that is still connected can be reused instead of rebuilt.
     */
    var googleApiClient: GoogleApiClient? = null

    fun networkQuery(location: Location, page: Int) {
        if (allDataQueryInProgress) {
            return
        }

        allDataQueryInProgress = true

        val task = AsyncRequest.queryAPITask { API.instance.globalMembers(location, page) }
        // Clearing the flag here lets the next request start; without it every later call would
        // return early. Results are stored only when non-null.
        task.continueWith {
                allDataQueryInProgress = false
                it.result?.let{StorageManager.afterGlobalMembersData(it)}
                if (it.error != null) {
                    NetworkFacade.handleError("globalMembers", it.error)
                }
        }
        // Notification is a separate continuation on the UI thread and carries either the result
        // or the error.
        task.toUiThread()
        .continueWith {
            observable.notifyObservers(it.result, it.error)
        }
    }

    @SuppressLint("MissingPermission")
    override fun request(page: Int) {
        // A cached fix avoids waiting for any provider; the slower Google path starts only when
        // this is null.
        val lastKnownLocation = locService.getLastKnownLocation(locService.bestProvider)
        if (lastKnownLocation != null) {
            onGotLocation(lastKnownLocation, page)
            return
        }
        tryGetLocationViaGoogle(page)
    }

    /**
     * Both location paths end here, so this is the one place where a missing location becomes an
     * error for observers.
     */
    internal fun onGotLocation(location:Location?, page: Int) {
        Log.i(TAG, "Got location update, "+location)
        if (location == null) {
            observable.notifyObservers(null, LocationNotAvailable())
            return
        }

        networkQuery(location, page)
    }

    @SuppressLint("MissingPermission")
    @Synchronized
    private fun tryGetLocationViaGoogle(page: Int) {
        if (Constants.IS_DEBUG) {
            Log.i(TAG, "tryGetLocationViaGoogle called")
        }

        if (!AppBase.instance.isPlayServicesAvailable()) {
            return tryGetLocationViaAndroid(page)    // no Play Services - fall back to android location services
        }

        // Runs either at once with an already connected client, or later from onConnected once a
        // new client connects.
        val callback = {
            // Use the last location known to the fused provider, if any
            val lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient)
            Log.i(TAG, "Obtained last location via google api: "+lastLocation)
            if (lastLocation != null) {
                onGotLocation(lastLocation, page)
              }
              else {
                tryGetLocationViaAndroid(page)
            }
        }

        // An already connected client is reused; otherwise it is disconnected, and a new client is
        // built and replaces it.
        googleApiClient?.let {
            // A null connection state is treated as not connected.
            if (googleApiClient?.isConnected ?: false) {
                callback()
                return
            }
            it.disconnect()
        }

        // connect returns before the connection is made; the outcome arrives later in onConnected
        // or onConnectionFailed.
        googleApiClient = GoogleApiClient.Builder(AppBase.instance)
            .addConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {
                override fun onConnected(bundle: Bundle?) {
                    callback()
                }

                override fun onConnectionSuspended(cause: Int) {
                }
            })
            .addOnConnectionFailedListener(object : GoogleApiClient.OnConnectionFailedListener {
                override fun onConnectionFailed(err: ConnectionResult) {
                    Log.e(TAG, "Can't connect to google services to obtain location, " + err)
                    tryGetLocationViaAndroid(page)
                }
            })
            .addApi(LocationServices.API)
            .build()
        googleApiClient?.connect()
    }

    @SuppressLint("MissingPermission")
    internal fun tryGetLocationViaAndroid(page: Int) {
        if (Constants.IS_DEBUG) {
            Log.i(TAG, "tryGetLocationViaAndroid called")
        }

        // Asks the network provider for one update, delivered on the main looper.
        locService.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, object : LocationAdapter() {

            // Only the first of the update and the timeout may reach onGotLocation. If an update
            // comes at 400 ms, notified is set and the timer at 1000 ms returns without doing
            // anything. If nothing arrives by 1000 ms, the timer reports null.
            var notified = false
            init {
                // Give up and report no location if no update arrives in time
                Handler().postDelayed({
                    if (notified) {
                        return@postDelayed
                    }
                    notified = true
                    // The listener is removed so a late update stops being delivered after null
                    // was already reported.
                    locService.removeUpdates(this)
                    onGotLocation(null, page)
                }, 1000L)
            }

            override fun onLocationChanged(location: Location?) {
                if (notified) {
                    return
                }

                notified = true

                onGotLocation(location, page)
            }
        }, AppBase.instance.mainLooper)
    }
}
