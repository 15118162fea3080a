/*
 * Restarts the application to check that it starts UserLocationServiceScheduler only once fine
 * location is granted. Running that service sends the last known network location to the test
 * server. Each test signs in a user and enables the network provider first.
 */
package com.veldalix.app

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import com.veldalix.app.location.UserLocationServiceScheduler
import com.veldalix.app.network.NetworkFacade
import com.veldalix.server.ServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 19: ExcusesApp starts UserLocationServiceScheduler when location is allowed; it sends the location. */
class BackgroundLocationTest : AppTest() {
    /**
     * A getter, so each read gets the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val locationManager get() = shadowOf(app.getSystemService(LocationManager::class.java))
    private lateinit var me: ServerStandIn.User

    @Before
    fun signedIn() {
        me = signedInAs(server.addUser("Ann", "Lee", 52.52, 13.40))
        // Enabled so the service can ask this provider for its last known location.
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    /**
     * Accuracy 20 appears as 20.0, the third field of the location the server is expected to hold.
     */
    private fun lastKnown(latitude: Double, longitude: Double) = locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
        Location(LocationManager.NETWORK_PROVIDER).apply { this.latitude = latitude; this.longitude = longitude; accuracy = 20f })

    /** The app starts again, as after a reboot; answers the service it started. */
    private fun appStart(): Intent? {
        // Calling onCreate again runs the app's startup as after a reboot; nextStartedService then
        // takes the next started service intent, or null if none was started.
        app.onCreate()
        return shadowOf(app).nextStartedService
    }

    private fun run(service: Intent) {
        // Starts the service with flags 0 and start id 1, as Android would for its first start.
        val controller = Robolectric.buildService(UserLocationServiceScheduler::class.java, service).create().startCommand(0, 1)
        // The service must stop itself after its command.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun startedAppSendsTheCurrentLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        lastKnown(48.8566, 2.3522)
        run(appStart()!!)
        // Also waits for isSendingLocation to clear, so the request has finished before the exact
        // comparison.
        waitUntil("location sent") { server.user(me.id)!!.location?.latitude == 48.8566 && !NetworkFacade.isSendingLocation }
        assertEquals(ServerStandIn.Location(48.8566, 2.3522, 20.0), server.user(me.id)!!.location)
    }

    @Test
    fun withoutLocationItSendsNoDataAndWithoutPermissionItIsNotStarted() {
        // No service is started before the permission is granted.
        assertNull(appStart())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        run(appStart()!!)
        // No last known location was set, so the user's location on the server must end up empty.
        waitUntil("no-data sent") { server.user(me.id)!!.location == null }
    }
}
