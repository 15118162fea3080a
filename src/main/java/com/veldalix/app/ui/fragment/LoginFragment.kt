/*
 * Runs the sign-in screen. On attach it looks for a device location, asking for permission if
 * needed, and passes it to NetworkFacade.updateConfiguration. Facebook and Google sign-in both
 * report back through onActivityResult and end in doLogin. doLogin sends device details to the
 * login API and stores the returned token and profile. After that it sends the cached location,
 * refreshes interests and greets, uploads the messaging token, and asks for user verification,
 * whose answer picks the next screen. lastLocation is shared between the location path and the
 * login response.
 */
package com.veldalix.app.ui.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.support.v13.app.FragmentCompat
import android.support.v4.app.FragmentActivity
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.veldalix.AppBase
import com.veldalix.Constants
import com.veldalix.Screen
import com.veldalix.app.R
import com.veldalix.app.location.LocationAdapter
import com.veldalix.app.misc.AnalyticsTracker
import com.veldalix.app.misc.getRandom
import com.veldalix.app.misc.or
import com.veldalix.app.network.API
import com.veldalix.app.network.AsyncRequest
import com.veldalix.app.network.NetworkFacade
import com.veldalix.app.network.ServerException
import com.veldalix.app.network.SkillsFirebaseMessagingService
import com.veldalix.app.services.v1.LoginData
import com.veldalix.app.services.v1.LoginRequest
import com.veldalix.app.services.v1.ResponseLogin
import com.veldalix.app.services.v1.ResponseOk
import com.veldalix.app.services.v1.ResponseUserVerification
import com.veldalix.app.storage.MyProfile
import com.veldalix.app.storage.MyUserVerification
import com.veldalix.app.ui.activity.BaseActivity
import com.veldalix.app.ui.activity.LegalActivity
import com.veldalix.app.ui.activity.MainActivity
import com.veldalix.app.ui.activity.UserSuspendedActivity
import com.veldalix.app.ui.helper.TextViewLinkHandler
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.plus.Plus

import vc.rux.kotan.LazyView
import vc.rux.kotan.onClick
import vc.rux.kotan.postDelayed
import vc.rux.kotan.setVisibility
import vc.rux.kotan.toastLong

class LoginFragment : BaseFragment() {

    val TAG = javaClass.simpleName

    /**
     * Most recent fix stored by afterGotLocation. getLocation reuses it instead of asking again,
     * and a successful login sends it to the server; null means no fix yet.
     */
    var lastLocation: Location? = null
    /**
     * Matched in onRequestPermissionsResult; results carrying any other code are ignored there.
     */
    val LOCATION_PERMISSION_REQUEST_CODE = 1

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)

        // Starts the lookup before any view exists; the lookup only needs the attached activity.
        getLocation()

    }

    private fun getLocation() {
        val location = lastLocation
        // With no app token, nothing happens: no permission prompt and no lookup. A null config
        // counts as no token, since isNullOrEmpty treats null as empty.
        if (AppBase.config?.appToken.isNullOrEmpty()) return

        // When a fix is already cached, the lookup is skipped and the configuration update is
        // simply repeated with that fix.
        if (location == null) {
            if (checkLocationPermission()) {
                requestLocationUpdates()
            } else {
                requestPermission()
            }
        } else {
            afterGotLocation(location)
        }

    }


    /**
     * Reached only after checkLocationPermission returned true or the permission was just granted
     * in onRequestPermissionsResult.
     */
    @SuppressLint("MissingPermission")
    private fun requestLocationUpdates() {

        activity?.also {

            val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(it)

            // Tries three sources in order: the fused provider's last fix, then the passive
            // provider's last known fix, then one update from the network provider delivered on
            // the activity's main looper. Every branch ends in afterGotLocation.
            fusedLocationProviderClient.lastLocation.addOnCompleteListener {task ->

                val result = task.result
                if (result != null) {
                    afterGotLocation(result)
                } else {
                    // When getLastKnownLocation returns null, the also block is skipped and the
                    // elvis branch registers the single network update instead.
                    locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)?.also {
                        afterGotLocation(it)
                    } ?: locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, object : LocationAdapter() {
                        override fun onLocationChanged(location: Location?) {
                            // The delivered location may be null; afterGotLocation stores it
                            // unchanged, so lastLocation can be reset to null here.
                            afterGotLocation(location)
                        }
                    }, activity?.mainLooper)
                }
            }

        }

    }

    /**
     * Each call overwrites lastLocation and calls updateConfiguration again with the flag set to
     * true.
     */
    fun afterGotLocation(location: Location?) {
        lastLocation = location
        NetworkFacade.updateConfiguration(location, true)
    }

    fun requestPermission() {
        FragmentCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // Only the first entry is checked, since only one permission is requested. An empty
            // array makes firstOrNull return null, which takes the denied branch and shows the
            // toast.
            if (grantResults != null && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                requestLocationUpdates()
             } else {
                Toast.makeText(activity, R.string.permission_location_denied, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.login_fragment, null)
    }

    override fun onResume() {
        super.onResume()

        // Marks the screen for tracking. onStop clears it and shows the action bar again, so these
        // two methods must stay paired.
        Screen.name = "login"
        AnalyticsTracker.reportScreenView("Login")

        (activity as? BaseActivity)?.apply {
            supportActionBar?.hide()
        }
    }

    override fun onStop() {
        super.onStop()

        Screen.leftScreen()
        AnalyticsTracker.reportScreenLeft("Login")

        (activity as? BaseActivity)?.apply {
            supportActionBar?.show()
        }
    }

    /**
     * Views are looked up lazily by id through LazyView, so they can be read only after
     * onCreateView has returned the layout.
     */
    val btnFb: LoginButton by LazyView(R.id.loginFragmentFB)

    val googleSignInButton by LazyView<View>(R.id.loginFragmentGoogle)

    val greetText: TextView by LazyView(R.id.loginFragmentGreetingText)

    /**
     * The image the user actually taps; its click is forwarded to btnFb.
     */
    val fakeFbLoginButton: ImageView by LazyView(R.id.loginFragmentButton)

    val loginBlock: View by LazyView(R.id.loginFragmentSigninBlock)

    val loginAnimation: View by LazyView(R.id.loginFragmentLoaderAnimation)

    val legal: TextView by LazyView(R.id.loginFragmentLegalStuff)

    /**
     * Resolved once, on first use, from the activity attached at that moment, and then kept.
     */
    val locationManager by lazy {
        activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        greetText.text = resources.getStringArray(R.array.loginFragmentGreetings).getRandom()
        greetText.text = "Meet new people, share your interests and explore your city."

        // Registering fbCallbackManager here lets onActivityResult later route the Facebook result
        // into loginCallback.
        btnFb.setReadPermissions(Constants.FB_LOGIN_PERMISSIONS)
        btnFb.registerCallback(fbCallbackManager, loginCallback)

        legal.text = Html.fromHtml(getString(R.string.loginFragmentLegalStuff))
        legal.movementMethod = object : TextViewLinkHandler() {
            override fun onLinkClick(url: String?) {
                showLegal((url ?: "").substringAfterLast("//"))
            }
        }

        fakeFbLoginButton.onClick {
            // btnFb is made visible just long enough to fire its own click, which starts the
            // Facebook login flow, and is then hidden again.
            btnFb.setVisibility(true)
            btnFb.callOnClick()
            btnFb.setVisibility(false)
        }

        googleSignInButton.onClick {
            showGoogleLogin()
        }

    }

    private fun showLegal(docType: String) {
        // docType goes both to analytics and into the "type" extra of the LegalActivity intent.
        AnalyticsTracker.reportScreenView("Legal", "type", docType)
        val intent = Intent(activity, LegalActivity::class.java)
        intent.putExtra("type", docType)
        startActivity(intent)
    }

    companion object {
        /**
         * Only REQUEST_GOOGLE_LOGIN is tested in onActivityResult; any other result goes to the
         * Facebook callback manager.
         */
        val REQUEST_FB_LOGIN = 10001
        val REQUEST_GOOGLE_LOGIN = 10002
    }

// google login
// google login
// google login
// google login

    val googleAuthApiClient by lazy {

        val googleLoginScopes = Constants.GOOGLE_LOGIN_SCOPES
        val googleLoginServerClientId = Constants.GOOGLE_LOGIN_SERVER_CLIENT_ID

        // Requests email, profile, a server auth code for the configured client id, and the
        // configured scopes. requestScopes takes the first scope plus the rest as varargs, so
        // GOOGLE_LOGIN_SCOPES needs at least one entry or first() throws. The lazy block runs on
        // first use in showGoogleLogin or handleSignInResult.
        val options = GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestServerAuthCode(googleLoginServerClientId)
                .requestScopes(googleLoginScopes.first(), *googleLoginScopes.takeLast(googleLoginScopes.size - 1).toTypedArray())
                .build()

        // enableAutoManage ties the client's connection to the activity's lifecycle. The
        // connection-failure listener is empty, so failures are not reported here.
        GoogleApiClient.Builder(activity as Context)
                .enableAutoManage(activity as FragmentActivity,
                        GoogleApiClient.OnConnectionFailedListener { })
                .addApi(Auth.GOOGLE_SIGN_IN_API, options)
                .addApi(Plus.API)
                .build()

    }

    /**
     * Shows the activity's loading indicator; onActivityResult hides it again when the Google
     * result comes back.
     */
    fun showGoogleLogin() {
        (activity as? BaseActivity)?.showLoading(true)
        startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleAuthApiClient),
                REQUEST_GOOGLE_LOGIN)
    }

// fb login
// fb login
// fb login
// fb login

    val fbCallbackManager = CallbackManager.Factory.create()

    /**
     * Shared final step of both login paths: adds device details to loginData, calls the login
     * API, and on success starts the follow-up requests.
     */
    fun doLogin(loginData: LoginData) {

        showLoadingAnimation(true)

        val deviceSystemModel = Build.PRODUCT
        // Example values: manufacturer and model joined by one space, and the API level as a
        // string such as "28"; Build.PRODUCT fills the model field.
        val deviceManufacturer = "${Build.MANUFACTURER} ${Build.MODEL}"
        val deviceAndroidApi = "${Build.VERSION.SDK_INT}"

        loginData.device = LoginRequest.Device(deviceManufacturer, deviceSystemModel, deviceAndroidApi)

        val cfg = AppBase.config

        AsyncRequest<ResponseLogin>()
                .onExec {
                    val resp = API().login(loginData)
                    // Token and profile are saved only when the response reports success; the
                    // response is returned either way for the callbacks.
                    if (resp.isSuccess) {
                        cfg.appToken = resp.result.token
                        val profile = resp.result.profile
                        // Builds a fresh list with "maa" first when it is missing, e.g. ["a","b"]
                        // becomes ["maa","a","b"]; ["a","maa"] is copied unchanged. interests must
                        // be non-null or the !! throws.
                        profile.interests = if (profile.interests!!.contains("maa")) {
                            ArrayList<String>().also {
                                it.addAll(profile.interests!!)
                            }
                        } else {
                            ArrayList<String>().also {
                                it.add("maa")
                                it.addAll(profile.interests!!)
                            }
                        }

                        MyProfile.save(profile)
                    }
                    resp
                }
                .onError {
                    // On failure the error is logged and handed to the activity, the Facebook
                    // session is logged out, and the buttons are shown again.
                    Log.e(TAG, "Error while login", it)
                    (activity as? BaseActivity)?.handleError(it)
                    LoginManager.getInstance()?.logOut()
                    showLoadingAnimation(false)
                    btnFb.invalidate()
                }
                .onResponse {
                    // Follow-up calls after login: the cached fix is sent if there is one,
                    // interests and greets are refreshed, then the messaging-token and
                    // verification requests start.
                    lastLocation?.also(NetworkFacade::sendLocation)
                    NetworkFacade.updateInterests()
                    
                    btnFb.postDelayed(100) { }

                    NetworkFacade.updateGreets()

                    sendFCMTokenToServerRequest()

                    sendUserVerificationRequest()
                }
                .query()

    }

    private val loginCallback = object : FacebookCallback<LoginResult> {

        override fun onCancel() {
            AnalyticsTracker.sendEvent("fbLogin canceled", "greetText", greetText.text)
            Log.i(TAG, "fb login - onCancel")
        }

        override fun onError(error: FacebookException?) {
            AnalyticsTracker.sendEvent("fbLogin error", "greetText", greetText.text, "error", error?.message or "unknown")
            Log.i(TAG, "fb login - onError", error)
        }

        override fun onSuccess(result: LoginResult?) {

            // A missing token or user id becomes "" and still reaches doLogin.
            val token = result?.accessToken?.token ?: ""
            val userId = result?.accessToken?.userId ?: ""

            val loginData = LoginData(userId, token)

            loginData.campaign = AppBase.config.installCampaign

            AnalyticsTracker.sendEvent("fbLogin success", "greetText", greetText.text, "campaign", loginData.campaign)
            Log.i(TAG, "fb login - onSuccess ")

            // The SDK session is ended right away; from here on only the id and token copied into
            // LoginData are used.
            LoginManager.getInstance().logOut()
            doLogin(loginData)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        try {

            Log.d(TAG, "onActivityResult: $requestCode, $resultCode, $data")

            // Google results return early here, so they never reach the Facebook callback manager.
            if (requestCode == REQUEST_GOOGLE_LOGIN) {
                (activity as? BaseActivity)?.showLoading(false)
                val gsResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
                handleSignInResult(gsResult)
                return
            }

            fbCallbackManager.onActivityResult(requestCode, resultCode, data)

        } catch (ex: Exception) {
            // Any exception while handling a result is only printed, so the screen stays as it is.
            ex.printStackTrace()
        }

    }

    private fun handleSignInResult(result: GoogleSignInResult) {
        // A failed result or a blank auth code does nothing. Otherwise the Google client is signed
        // out if connected, and only the server auth code is sent to doLogin.
        if (result.isSuccess) {

            val acc = result.signInAccount
            val authCode = acc?.serverAuthCode as String

            if (authCode.isNotBlank()) {

                if (googleAuthApiClient.isConnected) {
                    Auth.GoogleSignInApi.signOut(googleAuthApiClient)
                }

                doLogin(LoginData(googleToken = authCode))
            }

        }
    }

    fun showLoadingAnimation(show: Boolean) {
        // true hides the sign-in block (INVISIBLE keeps its layout space) and shows the loader;
        // false does the reverse.
        if (show) {
            loginBlock.setVisibility(View.INVISIBLE)
        } else {
            loginBlock.setVisibility(View.VISIBLE)
        }
        loginAnimation.setVisibility(show)
    }

    fun sendUserVerificationRequest() {
        AsyncRequest<ResponseUserVerification>()
            .onExec {
                API().userVerification()
            }
            .onError {
                // Server errors are routed by error.exception. The banned, suspended and rejected
                // names open UserSuspendedActivity with the message and type and no history. An
                // already-joined community clears the task and opens MainActivity. All of these
                // names are compared ignoring case.
                when (it) {
                    is ServerException -> {
                        when {
                            it.error.exception.equals("UserBannedException", ignoreCase = true) -> {
                                val intent = Intent(activity, UserSuspendedActivity::class.java)
                                intent.putExtra("message", "${it.error.userMessage}")
                                intent.putExtra("exception_type", "UserBannedException")
                                intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                                startActivityCompat(intent)
                            }
                            it.error.exception.equals("UserSuspendedException", ignoreCase = true) -> {
                                val intent = Intent(activity, UserSuspendedActivity::class.java)
                                intent.putExtra("message", "${it.error.userMessage}")
                                intent.putExtra("exception_type", "UserSuspendedException")
                                intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                                startActivityCompat(intent)
                            }
                            it.error.exception.equals("UserRejectedException", ignoreCase = true) -> {
                                val intent = Intent(activity, UserSuspendedActivity::class.java)
                                intent.putExtra("message", "${it.error.userMessage}")
                                intent.putExtra("exception_type", "UserRejectedException")
                                intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                                startActivityCompat(intent)
                            }
                            it.error.exception.equals("CommunityAlreadyJoinedException", ignoreCase = true) -> {
                                val intent = Intent(activity, MainActivity::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                startActivity(intent)
                                activity?.finish()
                            }
                            // Unlike the checks above, this comparison is case-sensitive; it
                            // triggers the activity's logout.
                            it.error.exception == "InvalidTokenProvided" -> {
                                (activity as? BaseActivity)?.handleLogout()
                            }
                            else -> {
                                activity?.apply {
                                    toastLong(getString(R.string.error_app_is_down))
                                }
                            }
                        }
                    }
                    else -> (activity as? BaseActivity)?.apply {
                        handleError(it)
                    }
                }
            }
            .onResponse {
                // Stores the verification result, copies a non-empty communityId to the global
                // community, then adds FriendshipConfirmationFragment.
                MyUserVerification.set(it)
                it.communityId?.takeIf { id -> id.isNotEmpty() }?.also {
                    AppBase.globalCommunity.globalCommunityId = it
                }
                (activity as? BaseActivity)?.apply {
                    addFragment(FriendshipConfirmationFragment(), true)
                }
            }
            .query()
    }

    fun sendFCMTokenToServerRequest() {
        // Sends the current messaging registration id; failures and the response are both ignored.
        AsyncRequest<ResponseOk>()
            .onExec {
                API().updateGCMToken(SkillsFirebaseMessagingService.getRegistrationId())
            }
            .onError {
            }
            .onResponse {
            }.query()
    }
    
}
