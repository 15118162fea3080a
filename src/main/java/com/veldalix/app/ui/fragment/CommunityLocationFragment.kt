/*
 * Shows a location error message with one button whose action depends on state: when the message
 * equals the service-unavailable string it logs out, when location services are off it opens the
 * system location settings, and otherwise it checks permission and fetches a location. The
 * location comes from the fused client's last fix, then the network provider's last known fix,
 * then one fresh update, and is sent to the community-location API. A true result sends a join
 * request for the global community, which opens user verification and finishes the host activity
 * when a manager is returned. A false result pushes a new instance of this fragment carrying the
 * service-unavailable message.
 */
package com.veldalix.app.ui.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.support.v13.app.FragmentCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.veldalix.AppBase
import com.veldalix.app.R
import com.veldalix.app.location.LocationAdapter
import com.veldalix.app.location.isLocationServicesEnabled
import com.veldalix.app.misc.bestRealProvider
import com.veldalix.app.network.API
import com.veldalix.app.network.AsyncRequest
import com.veldalix.app.services.v1.ResponseCommunityJoin
import com.veldalix.app.services.v1.ResponseCommunityLocation
import com.veldalix.app.ui.activity.BaseActivity
import com.veldalix.app.ui.activity.UserVerificationActivity
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class CommunityLocationFragment: BaseFragment() {

    companion object {
        /**
         * The message is stored under "errorMessage", the key errorMessage reads back with
         * arguments!!, so this factory must be used to create the fragment.
         */
        fun newInstance(errorMessage: String) : CommunityLocationFragment
                = CommunityLocationFragment().apply {
                        arguments = Bundle().apply {
                            putSerializable("errorMessage", errorMessage)
                        }
                }
    }

    lateinit var textViewLocationErrorMessage: TextView
    lateinit var buttonRefershLocation: Button
    lateinit var activityIndicatorLocation: ProgressBar
    lateinit var labelLocationInfo: TextView

    /**
     * Lazy, so the system service is looked up on first use from the button or onResume, when the
     * fragment is attached and activity is set.
     */
    val locationManager by lazy {
        activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /**
     * Read once and cached; this one string sets the button label in onResume, the button action,
     * and the text shown in textViewLocationErrorMessage.
     */
    val errorMessage by lazy {
        arguments!!.getString("errorMessage")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_community_location, null)

        textViewLocationErrorMessage = view.findViewById(R.id.textViewLocationErrorMessage)
        buttonRefershLocation = view.findViewById(R.id.buttonRefershLocation)
        activityIndicatorLocation = view.findViewById(R.id.activityIndicatorLocation)
        labelLocationInfo = view.findViewById(R.id.labelLocationInfo)

        // Uses the same order of checks as onResume's label choice, so the service-unavailable
        // case wins even when location services are off.
        buttonRefershLocation.setOnClickListener({
            if (errorMessage.equals(getString(R.string.error_our_service_not_available))) {
                (activity as? BaseActivity)?.handleLogout()
            } else if (!locationManager.isLocationServicesEnabled()) {
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivity(intent)
            } else {
                // The label and spinner are shown only here; when permission is missing, the fetch
                // later starts from onRequestPermissionsResult after a grant, without showing
                // them.
                if (checkLocationPermission()) {
                    labelLocationInfo.visibility = View.VISIBLE
                    activityIndicatorLocation.visibility = View.VISIBLE
                    requestLocationUpdates()
                } else {
                    requestPermission()
                }
            }
        })

        return view
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back from the settings screen opened by the button
        // changes the label to refresh once location is enabled.
        if (errorMessage.equals(getString(R.string.error_our_service_not_available))) {
            buttonRefershLocation.text = getString(R.string.str_go_to_login_screen);
        } else if (locationManager.isLocationServicesEnabled()) {
            buttonRefershLocation.text = getString(R.string.str_refresh_location)
        } else {
            buttonRefershLocation.text = getString(R.string.str_enable_location);
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as? BaseActivity)?.supportActionBar?.title = "Community Location"
        
        textViewLocationErrorMessage.text = errorMessage
    }

    /**
     * Callers reach this only after checkLocationPermission passes or the permission is granted in
     * onRequestPermissionsResult.
     */
    @SuppressLint("MissingPermission")
    private fun requestLocationUpdates() {
        if (activity != null) {
            val client = LocationServices.getFusedLocationProviderClient(activity!!)
            val locationResult = client.lastLocation
            locationResult.addOnCompleteListener((object : OnCompleteListener<Location?> {
                override fun onComplete(task: Task<Location?>) {
                    // The fused client can complete with no cached fix, or fail. The fallback is the
                    // network provider's last known location, and a single fresh update of the
                    // best enabled provider only when that is null too.
                    val result = if (task.isSuccessful) task.result else null
                    if (result != null) {
                        afterGotLocation(result)
                    } else {
                        val lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                        // The single update is delivered on the activity's main looper to an
                        // anonymous listener, which passes its one reading to afterGotLocation.
                        if (lastKnownLocation == null) {
                            //call using the best enabled provider
                            locationManager.requestSingleUpdate(
                                    locationManager.bestRealProvider,
                                    object: LocationAdapter() {
                                        override fun onLocationChanged(location: Location?) {
                                            afterGotLocation(location)
                                        }
                                    },
                                    activity?.mainLooper)
                        } else {
                            afterGotLocation(lastKnownLocation)
                        }
                    }
                }
            }))
        }
    }

    /**
     * This is where all three location sources end up. A null location hides the label and spinner
     * here, because no API call will run to hide them in its onFinish.
     */
    fun afterGotLocation(location: Location?) {
        if (location != null) {
            callCommunityLocationAPI(location)
        } else {
            labelLocationInfo.visibility = View.GONE
            activityIndicatorLocation.visibility = View.GONE
        }
    }

    private fun callCommunityLocationAPI(location: Location) {
        // The indicators are hidden in onFinish rather than in onResponse or onError.
        AsyncRequest<ResponseCommunityLocation>()
                .onExec({ API().communityLocation(location) })
                .onResponse {
                    if (it.result) {
                        // Joins the id from AppBase.globalCommunity, not an id taken from the
                        // location response.
                        sendJoinRequest(AppBase.globalCommunity.globalCommunityId)
                    } else {
                        // Pushes a fresh instance with the service-unavailable message, so on that
                        // screen the button's action becomes handleLogout.
                        baseActivity?.apply {
                            val message = getString(R.string.error_our_service_not_available)
                            addFragment(newInstance(message), true)
                        }
                    }
                }
                .onError({ baseActivity?.handleError(it) })
                .onFinish({
                    labelLocationInfo.visibility = View.GONE
                    activityIndicatorLocation.visibility = View.GONE
                })
                .query()
    }

    fun sendJoinRequest(communityId: String) {
        // Paired with showLoading(false) in this request's onFinish.
        baseActivity?.showLoading(true)
        AsyncRequest<ResponseCommunityJoin>()
                .onExec({ API().communityJoin(communityId) })
                .onResponse {
                    // A response without a manager ends here with no navigation; only the loading
                    // indicator is cleared.
                    if (it.manager == null) {
                        return@onResponse
                    }
                    // The response may arrive after the fragment is detached. The activity is
                    // needed both to build the verification intent and to be finished afterwards,
                    // which removes it from the back stack.
                    if (getActivity() != null) {
                        startActivityCompat(
                                UserVerificationActivity.factory(getActivity(), it.manager!!, communityId))
                        getActivity().finish()
                    }
                }
                .onError({ baseActivity?.handleError(it) })
                .onFinish({ baseActivity?.showLoading(false) })
                .query()
    }

    /**
     * Asks only for fine location; the answer comes back through onRequestPermissionsResult tagged
     * with LOCATION_PERMISSION_REQUEST_CODE.
     */
    fun requestPermission() {
        FragmentCompat.requestPermissions(this,
                arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION),
                LOCATION_PERMISSION_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, matching the single permission requested. A denial, or
        // an empty array from a cancelled dialog, does nothing, and the button stays available to
        // retry.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE &&
                grantResults != null && grantResults.isNotEmpty() &&
                grantResults.first() == PackageManager.PERMISSION_GRANTED) {
            requestLocationUpdates()
        }
    }

    /**
     * Matched in onRequestPermissionsResult to pick out this fragment's own location request.
     */
    val LOCATION_PERMISSION_REQUEST_CODE = 1
}
