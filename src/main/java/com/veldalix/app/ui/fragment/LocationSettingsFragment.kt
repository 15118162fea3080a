/*
 * Runs an onboarding step that asks for fine location permission, gets one location fix and
 * reports it through NetworkFacade before moving on to InterestsFragment. Both buttons start the
 * same chain: check the permission, request it if missing, then check that location services are
 * on and either open the system location settings or look up a location. The lookup tries the
 * fused provider, then the passive provider's last fix, then one live update. A denial, or a
 * lookup that ends with no location, sends a zombie location instead, and both outcomes then add
 * InterestsFragment.
 */
package com.veldalix.app.ui.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.support.v13.app.FragmentCompat
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.veldalix.app.R
import com.veldalix.app.location.LocationAdapter
import com.veldalix.app.location.isLocationServicesEnabled
import com.veldalix.app.misc.bestRealProvider
import com.veldalix.app.network.NetworkFacade
import com.google.android.gms.location.LocationServices

class LocationSettingsFragment: BaseFragment() {

    lateinit var buttonMaybeLater: Button
    lateinit var buttonContinue: Button

    /**
     * Must first be read while attached, because a null baseActivity makes the cast throw.
     */
    val locationManager: LocationManager by lazy { baseActivity?.getSystemService(android.content.Context.LOCATION_SERVICE) as LocationManager }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_location_settings, null)
        // Both buttons call onClickOfContinue, so neither one skips the permission request.
        buttonMaybeLater = root.findViewById(R.id.buttonMaybeLater) as Button
        buttonMaybeLater.setOnClickListener { onClickOfContinue() }
        buttonContinue = root.findViewById(R.id.buttonContinue) as Button
        buttonContinue.setOnClickListener { onClickOfContinue() }
        return root
    }

    private fun launchSelectInterestsScreen() {
        if (baseActivity != null) {
            // The null check makes this a no-op once the fragment is detached, so no screen is
            // added then.
            baseActivity?.addFragment(InterestsFragment.newInstance(true), true)
        }
    }

    /**
     * With permission granted, the chain goes straight to the provider check. Otherwise the system
     * dialog opens, and its answer returns through onRequestPermissionsResult.
     */
    private fun onClickOfContinue() {
        if (checkPermission()) {
            checkForLocationEnabled()
        } else {
            requestPermission()
        }
    }

    private fun checkForLocationEnabled() {
        val hasLocationProvidersEnabled = locationManager.isLocationServicesEnabled()
        if (hasLocationProvidersEnabled) {
            requestLocationUpdates()
        } else {
            // No location is requested on this path. A later tap on either button repeats the
            // checks once the user returns.
            val gpsOptionsIntent = Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            startActivity(gpsOptionsIntent)
        }
    }

    /**
     * Checks only ACCESS_FINE_LOCATION, the same single permission that requestPermission asks
     * for.
     */
    private fun checkPermission(): Boolean =
            ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun requestPermission() {
        FragmentCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST_CODE)
    }

    /**
     * Matched in onRequestPermissionsResult; results carrying any other request code are ignored
     * here.
     */
    val LOCATION_PERMISSION_REQUEST_CODE = 1000

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE){
            // A cancelled request delivers empty result arrays
            val isPermissionAllowed = (grantResults != null && grantResults.isNotEmpty() && grantResults.first() ==  PackageManager.PERMISSION_GRANTED)
            // Only the first entry is checked, because exactly one permission was requested.
            if (isPermissionAllowed) {
                requestLocationUpdates()
            } else{
                NetworkFacade.sendZombieLocation()
                launchSelectInterestsScreen()
            }
        }
    }

    /**
     * Each caller reaches this only after checkPermission passed or the permission was just
     * granted.
     */
    @SuppressLint("MissingPermission")
    private fun requestLocationUpdates() {
        // A detached fragment returns here, so nothing is sent and the screen does not advance.
        if (baseActivity == null){
            return
        }
        val fusedLocationMgr = LocationServices.getFusedLocationProviderClient(baseActivity as Activity)
        // Tries three sources in order: the fused provider's last location (none if its task
        // fails), then the passive provider's last-known fix, then a single update of the best
        // enabled provider. Whichever answers first goes to afterGotLocation.
        fusedLocationMgr.getLastLocation().addOnCompleteListener({
            val result = if (it.isSuccessful) it.getResult() else null
            print(result.toString())
            if (result!= null ) {
                afterGotLocation(result)
            } else {
                // Fall back to the passive provider, then to a single update of the best enabled provider
                var location = locationManager.getLastKnownLocation(android.location.LocationManager.PASSIVE_PROVIDER)
                if (location == null) {
                    // One update from the provider picked by bestRealProvider, delivered on the
                    // activity's main looper. Its location, even if null, goes to
                    // afterGotLocation.
                    locationManager.requestSingleUpdate(locationManager.bestRealProvider, object : LocationAdapter() {
                        override fun onLocationChanged(location: Location?) {
                            afterGotLocation(location)
                        }
                    }, baseActivity?.getMainLooper())
                 } else{
                    afterGotLocation(location)
                }
            }

        })
    }

    /**
     * A non-null location updates the configuration and is then sent. A null one sends a zombie
     * location instead. Both branches then add InterestsFragment.
     */
    fun afterGotLocation(location: Location?) {
        if (location != null) {
            NetworkFacade.updateConfiguration(location, true)
            NetworkFacade.sendLocation(location)
            launchSelectInterestsScreen()
        } else {
            NetworkFacade.sendZombieLocation()
            launchSelectInterestsScreen()
        }
    }
}
