/*
 * Lets a user review their profile picture and intro, edit either one, and then place themselves
 * in a community by device location. `person` starts as the profile passed in the arguments. After
 * each edit it is reloaded from `MyProfile.data`, and `bindProfileToUI` redraws it. The skip
 * button finds a location and sends it to `callCommunityLocationAPI`. Based on the response and
 * the stored `MyUserVerification` statuses, the fragment then joins the global community, opens
 * the main fragment, restarts into `UserVerificationActivity`, or shows
 * `CommunityLocationFragment` with an error message.
 */
package com.veldalix.app.ui.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.veldalix.AppBase
import com.veldalix.Constants
import com.veldalix.Screen
import com.veldalix.app.R
import com.veldalix.app.location.LocationAdapter
import com.veldalix.app.location.isLocationServicesEnabled
import com.veldalix.app.misc.AnalyticsTracker
import com.veldalix.app.misc.bestRealProvider
import com.veldalix.app.network.API
import com.veldalix.app.network.AsyncRequest
import com.veldalix.app.services.v1.BasicProfile
import com.veldalix.app.services.v1.ResponseCommunityJoin
import com.veldalix.app.services.v1.ResponseCommunityLocation
import com.veldalix.app.storage.MyProfile
import com.veldalix.app.storage.MyUserVerification
import com.veldalix.app.ui.activity.BaseActivity
import com.veldalix.app.ui.activity.BaseMainActivity
import com.veldalix.app.ui.activity.ProfilePictureActivity
import com.veldalix.app.ui.activity.UserVerificationActivity
import com.google.android.gms.location.LocationServices
import com.squareup.picasso.Picasso

import vc.rux.kotan.LazyView
import vc.rux.kotan.onClick

class LoginProfileFragment : BaseFragment() {
    val TAG = javaClass.simpleName
    companion object {
        const val KEY_PROFILE = "profile"
        /**
         * The profile is stored as a Serializable under `KEY_PROFILE`, and `onCreate` casts it
         * back without a check. A fragment created without this argument fails in `onCreate`.
         */
        fun newInstance(profile: BasicProfile): LoginProfileFragment {
            return LoginProfileFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(KEY_PROFILE, profile)
                }
            }
        }
        /**
         * Both codes are started on the host activity, not the fragment, so `onActivityResult`
         * here sees them only if the activity passes its results on.
         */
        val REQUEST_CODE_PICK = 777
        val REQUEST_USERPIC_UPDATE = 778
    }

    /**
     * These views are looked up by id through `LazyView`. They are first read in
     * `onActivityCreated`, which comes after the layout is inflated.
     */
    val userpic: ImageView by LazyView(R.id.loginProfileFragmentUserpic)
    val editUserpicButton: View by LazyView(R.id.loginProfileFragmentChangeUserpic)
    val introEdit: View by LazyView(R.id.loginProfileFragmentEditIntro)
    val intro: TextView by LazyView(R.id.loginProfileFragmentIntro)

    /**
     * Computed once, on first use in the skip handler. If `activity` were null at that moment, the
     * non-null cast would throw.
     */
    val locationManager: LocationManager by lazy {
         activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /**
     * Set in `onCreate` before anything reads it, then replaced by `MyProfile.data` after a
     * picture or intro change.
     */
    lateinit var person: BasicProfile

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        person = arguments.getSerializable(KEY_PROFILE) as BasicProfile
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        // Inflated without a parent, so the layout's root view is returned as is and is not
        // attached here.
        return inflater.inflate(R.layout.login_profile_fragment, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val skipBtn = view.findViewById(R.id.loginFragmentSkipButton) as Button
        skipBtn.onClick {
            // A missing permission and disabled location services both end on the same "enable"
            // error screen, and no lookup is attempted.
            if (!checkLocationPermission()) {
                baseActivity?.addFragment(CommunityLocationFragment.newInstance(getString(R.string.error_you_need_to_enable)), true)
               return@onClick
            }
            if (!locationManager.isLocationServicesEnabled()) {
                baseActivity?.addFragment(CommunityLocationFragment.newInstance(getString(R.string.error_you_need_to_enable)), true)
                return@onClick
            }
            // Stops quietly if the fragment is detached, because the fused client needs an
            // activity context.
            val activity = activity ?: return@onClick
            val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(activity)
            // Location is tried in order: the fused provider's last fix (none if its task fails),
            // then the passive provider's last known fix, then one fresh update of the best
            // enabled provider. Each step runs only when the previous one yielded null.
            fusedLocationProviderClient.lastLocation.addOnCompleteListener {
                // A failed task is treated the same as a task with no fix, which moves on to the
                // passive-provider fallback.
                val location = if (it.isSuccessful) it.result else null
                if (location != null) {
                    afterGotLocation(location)
                } else {
                    val lastKnownPassiveLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
                    if (lastKnownPassiveLocation == null) {
                        // The single update is delivered on the main looper. If the callback
                        // receives null, `afterGotLocation` shows the "enable" error.
                        locationManager.requestSingleUpdate(locationManager.bestRealProvider, object : LocationAdapter() {
                            override fun onLocationChanged(location: Location?) {
                                afterGotLocation(location)
                            }
                        }, this@LoginProfileFragment.activity?.mainLooper)
                    } else {
                        afterGotLocation(lastKnownPassiveLocation)
                    }
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // `bindHandlers` and `bindProfileToUI` run here because the lazily bound views exist only
        // once `onViewCreated` has run.
        bindHandlers()
        bindProfileToUI()
    }

    private fun showImagePicker() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        activity?.startActivityForResult(intent, REQUEST_CODE_PICK)
    }

    @SuppressLint("NewApi", "RestrictedApi")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and results without data are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK && data != null) {

            Log.i(TAG, "requestCode: Int = $requestCode, resultCode: Int = $resultCode")
            // A picked image URI is passed to `ProfilePictureActivity`. That activity's result
            // comes back under `REQUEST_USERPIC_UPDATE`, and the branch below then reloads the
            // saved profile.
            if (requestCode == REQUEST_CODE_PICK) {
                try {
                    val dstIntent = Intent(activity, ProfilePictureActivity::class.java)
                        .putExtra(ProfilePictureFragment.KEY_IMAGE_URI, data.data)
                    activity?.startActivityForResult(dstIntent, REQUEST_USERPIC_UPDATE, null)
                } catch (e: Exception) {
                    baseActivity?.handleError(e)
                }
            } else if(requestCode == REQUEST_USERPIC_UPDATE) {
                person = MyProfile.data
                bindProfileToUI()
            }
        }
    }

    private fun bindHandlers() {
        // The picker opens only after the user confirms. Cancel, or dismissing the dialog, does
        // nothing.
        editUserpicButton.onClick {
            AlertDialog.Builder(getActivity())
                .setTitle("Profile picture")
                .setMessage("Change profile picture?")
                .setPositiveButton(android.R.string.ok, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        showImagePicker()
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(true)
                .show()
        }
        introEdit.onClick {
            // A null callback value means nothing was saved. For any other value, the profile is
            // reread from `MyProfile.data` rather than taken from the value itself.
            ProfileIntroEditorDialogFragment.newInstance(person.id, person.intro ?: "") {
                if (it == null) return@newInstance
                person = MyProfile.data
                bindProfileToUI()
            }.show(fragmentManager, "intro editor")
        }
    }

    /**
     * Also called again after each edit. The no-userpic drawable is shown both while loading and
     * on a load error, and a null intro is shown as empty text.
     */
    fun bindProfileToUI() {
        baseActivity?.supportActionBar?.title = "Review your profile"
        Picasso.with(activity)
            .load(person.userpicLarge)
            .placeholder(R.drawable.nouserpic)
            .error(R.drawable.nouserpic)
            .fit()
            .centerCrop()
            .into(userpic)
        intro.text = person.intro ?: ""
    }

    override fun onResume() {
        super.onResume()
        // Paired with `onPause`: the screen and analytics state are set each time the fragment
        // resumes and cleared each time it pauses.
        Screen.setProfile(person.id)
        AnalyticsTracker.reportScreenView("Profile", "userId", person.id)
    }

    override fun onPause() {
        super.onPause()
        Screen.leftScreen()
        AnalyticsTracker.reportScreenLeft("Profile")
    }

    /**
     * Reached from all three location sources. A null location means none of them produced a fix.
     */
    fun afterGotLocation(location: Location?) {
        if (location != null) {
            callCommunityLocationAPI(location)
        } else {
            baseActivity?.addFragment(CommunityLocationFragment.newInstance(getString(R.string.error_you_need_to_enable)), true)
        }
    }

    /**
     * Example: if `result` is false, the admin status matches `ADMIN_STATUS_SUSPENDED` and the
     * community status matches `COMMUNITY_STATUS_REJECTED`, this starts `UserVerificationActivity`
     * in a fresh task. If the community status matches `COMMUNITY_STATUS_APPROVED` instead, it
     * shows the main fragment.
     */
    private fun callCommunityLocationAPI(location: Location) {
        AsyncRequest<ResponseCommunityLocation>()
            .onExec { API().communityLocation(location) }
            .onResponse {
                if (it.result) {
                    // A true result joins the global community, using its id from `AppBase`.
                    sendJoinRequest(AppBase.globalCommunity.globalCommunityId)
                } else {
                    val verification = MyUserVerification.get()
                    val adminStatus = verification.adminStatus
                    // Each comparison ignores case. A null or empty admin status fails the check
                    // and falls through to the "not available" screen.
                    if ( !adminStatus.isNullOrEmpty() && ( adminStatus.equals(Constants.ADMIN_STATUS_APPROVED, true) || adminStatus.equals(Constants.ADMIN_STATUS_SUSPENDED, true))) {

                        val communityStatus = verification.communityStatus
                        if (!communityStatus.isNullOrEmpty() && communityStatus.equals(Constants.COMMUNITY_STATUS_APPROVED, true)) {
                            val newFragment = (activity as? BaseMainActivity)?.makeMainFragment()
                            if (newFragment != null) baseActivity?.addFragment(newFragment, true)
                        } else {

                            // A community status that is neither approved nor rejected, including
                            // null or empty, gets the "not available" screen.
                            if (!verification.communityStatus.isNullOrEmpty() && verification.communityStatus.equals(Constants.COMMUNITY_STATUS_REJECTED, true)) {
                                var intent = Intent(activity, UserVerificationActivity::class.java)
                                // Start the verification screen in a new task, clearing the current one
                                intent
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                startActivity(intent)
                                // The new task has already cleared the back stack, so finishing
                                // here also ends this activity.
                                activity?.finish()
                            } else {
                                baseActivity?.addFragment(CommunityLocationFragment.newInstance(getString(R.string.error_our_service_not_available)), true)
                            }
                        }
                    } else {
                        baseActivity?.addFragment(CommunityLocationFragment.newInstance(getString(R.string.error_our_service_not_available)), true)
                    }
                }
            }
            .onError { baseActivity?.handleError(it) }
            .onFinish {  }
            .query()
    }

    /**
     * An empty id does nothing, and the loading indicator is never shown in that case.
     */
    fun sendJoinRequest(communityId: String) {
        if (communityId.isNotEmpty()) {
            // Shown before the request and hidden in `onFinish`, which runs after both success and
            // error.
            baseActivity?.showLoading(true)
            AsyncRequest<ResponseCommunityJoin>()
                    .onExec {
                        API().communityJoin(communityId)
                    }
                    .onResponse {
                        // If `manager` is null, nothing happens beyond hiding the loading
                        // indicator, so the user stays on this screen.
                        if (it.manager != null) {
                            if (getActivity() != null) {
                                // `getActivity()` is checked first because the response can arrive
                                // after the fragment has detached.
                                startActivityCompat(UserVerificationActivity.factory(getActivity(), it.manager!!, communityId))
                                activity?.finish()
                            }
                        }
                    }
                    .onError {
                        // A failed join still moves on to `MainFragment` instead of showing the
                        // error.
                        baseActivity?.addFragment(MainFragment(), true)
                    }
                    .onFinish {
                        baseActivity?.showLoading(false)
                    }
                    .query()
        }
    }

}
