/*
 * Holds the screen where the user confirms friendship and, once location is available, moves on to
 * interest selection. Clicking the friends button asks for a location only when
 * checkLocationPermission() and the location-services check both pass; otherwise it opens the
 * location settings fragment. The location lookup goes through the fused provider's last location,
 * then the passive provider, then one fresh fix. All three paths end in afterGotLocation. On
 * resume and stop, the fragment records the screen in Screen and AnalyticsTracker as a matching
 * pair.
 */
package com.veldalix.app.ui.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.veldalix.Screen
import com.veldalix.app.R
import com.veldalix.app.location.LocationAdapter
import com.veldalix.app.location.isLocationServicesEnabled
import com.veldalix.app.misc.AnalyticsTracker
import com.veldalix.app.misc.bestRealProvider
import com.veldalix.app.network.NetworkFacade
import com.veldalix.app.ui.activity.BaseActivity
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import vc.rux.kotan.onClick

class FriendshipConfirmationFragment : BaseFragment() {

    /**
     * Looked up once on first access and reused for the rest of this fragment instance's life.
     */
    val locationManager by lazy {
        (activity as? BaseActivity)?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.friendship_confirmation_fragment, null)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<Button>(R.id.friendshipConfirmationFriendsButton).onClick {
            when {
                // The && short-circuits, so location services are only checked once the permission
                // check has passed.
                checkLocationPermission() && locationManager.isLocationServicesEnabled() -> requestLocationUpdates()
                else -> (activity as? BaseActivity)?.addFragment(LocationSettingsFragment(), true)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        (activity as? BaseActivity)?.setTitle(R.string.appTitleMainActivity)
        // Set on resume and cleared by Screen.leftScreen() in onStop, so Screen reflects this
        // fragment only while it is visible.
        Screen.name = "friendshipConfirmation"
        AnalyticsTracker.reportScreenView("friendshipConfirmation")
    }

    override fun onStop() {
        super.onStop()
        Screen.leftScreen()
        AnalyticsTracker.reportScreenLeft("friendshipConfirmation")
    }

    /**
     * The lint warning is suppressed because the only caller, the click handler, runs this only
     * after checkLocationPermission() returns true.
     */
    @SuppressLint("MissingPermission")
    private fun requestLocationUpdates() {
        (activity as? BaseActivity)?.run {
            val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
            // The listener runs for failed tasks too, which is why the result is read only when
            // task.isSuccessful.
            fusedLocationProviderClient.lastLocation.addOnCompleteListener(object : OnCompleteListener<Location> {
                override fun onComplete(task: Task<Location?>) {
                    // The fused provider's last location can be null, or its task fail, so fall
                    // back to the passive provider, then to a single fix of the best enabled provider.
                    (if (task.isSuccessful) task.result else null)?.run {
                        afterGotLocation(this)
                    } ?: let {
                        // No fused location: try the passive provider, then ask the best enabled provider once
                        var lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
                        if (lastKnownLocation == null) {
                            // The listener gets one callback on the activity's main looper, after
                            // which no further updates arrive.
                            locationManager.requestSingleUpdate(
                                locationManager.bestRealProvider,
                                object : LocationAdapter() {
                                    override fun onLocationChanged(location: Location?) {
                                        // The location is passed on even if null, and
                                        // afterGotLocation handles that case.
                                        afterGotLocation(location)
                                    }
                                }, (activity as? BaseActivity)?.mainLooper
                            )
                        } else
                            afterGotLocation(lastKnownLocation)
                    }
                }

            })
        }
    }

    /**
     * A non-null location updates the configuration, sends the location, then opens the interests
     * screen. A null location only calls sendZombieLocation and leaves the user on this screen.
     */
    fun afterGotLocation(location: Location?) {
        location?.let {
            NetworkFacade.updateConfiguration(location, true)
            NetworkFacade.sendLocation(location)
            launchSelectInterestsScreen()
        } ?: NetworkFacade.sendZombieLocation()
    }

    private fun launchSelectInterestsScreen() {
        (activity as? BaseActivity)?.addFragment(InterestsFragment.newInstance(true), true)
    }
}
