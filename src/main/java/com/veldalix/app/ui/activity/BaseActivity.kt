/*
 * Base activity that screens extend for shared error handling, logout, loading overlay, fragment
 * placement and title handling. Errors from network calls go through handleError, which sends
 * server-reported account states to a suspension screen, a restarted main screen or handleLogout,
 * and turns Retrofit failures into toasts. handleLogout clears the Facebook session, the stored
 * token and the local tables before restarting MainActivity as a fresh task. Each activity result
 * is passed to activityResultHandler and then rebroadcast so fragments can receive it.
 */
package com.veldalix.app.ui.activity

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.app.ActionBar
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import com.veldalix.AppBase
import com.veldalix.app.R
import com.veldalix.app.misc.AnalyticsTracker
import com.veldalix.app.network.AsyncRequest
import com.veldalix.app.network.MembersDataFacade
import com.veldalix.app.network.ServerException
import com.veldalix.app.storage.Attention
import com.veldalix.app.storage.DbHelperImpl
import com.veldalix.app.storage.Database
import com.veldalix.app.ui.fragment.BaseFragment
import com.veldalix.app.network.API
import com.veldalix.app.services.v1.Response
import com.veldalix.app.services.v1.ResponseUserVerification
import com.facebook.login.LoginManager

import retrofit.RetrofitError

import vc.rux.kotan.toastShort

/**
 * Generic base activity with some helper methods/fields.
 */
open class BaseActivity : GooglePlayActivity() {
    companion object {
        /**
         * Intent extra key; onCreate reports a notification-opened event only when the launching
         * intent carries it.
         */
        val EXTRA_NOTIFICATION_TYPE = "notificationCampaign"
    }

    private val TAG = BaseActivity::class.java.simpleName

    /**
     * Non-null only while the loading overlay is attached; showLoading checks it so the overlay is
     * never added twice.
     */
    var loadingView: View? = null

    /**
     * Defaults to a no-op; a subclass assigns it to receive onActivityResult calls before the
     * broadcast goes out.
     */
    var activityResultHandler: (Int, Int, Intent?) -> Unit = { requestCode, resultCode, data -> }

    /**
     * Throws if the activity has no support action bar, so onCreate on Lollipop and above and both
     * setTitle overrides need an action-bar theme.
     */
    val actionBarNotNull: ActionBar
        get() = this.supportActionBar!!

    /**
     * Routes known server errors to the matching screen or logout and
     * shows a toast for network errors.
     * @param e exception.
     */
    fun handleError(e: Exception) {
        // Checks run in order: location errors are ignored, server errors are routed by their
        // exception name, and Retrofit errors become toasts; any other exception is only logged.
        Log.e("Error", e.toString(), e)
        // check if it is GPS/privacy error. Ignore it here
        if (e is MembersDataFacade.LocationNotAvailable) return
        if (e is ServerException) {
            val msg = e.humanMessage
            // Anything thrown while reading the error or starting a screen is printed and
            // swallowed, so this branch never throws to the caller.
            try {
                if (e.error.exception == "UserBannedException") {
                    val intent = Intent(this, UserSuspendedActivity::class.java)
                    intent.putExtra("message", msg)
                    intent.putExtra("exception_type", "UserBannedException")
                    // With no-history, the suspension screen is not kept on the back stack once
                    // the user leaves it.
                    intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                    startActivityCompat(intent)
                } else if (e.error.exception == "UserSuspendedException") {
                    val intent = Intent(this, UserSuspendedActivity::class.java)
                    intent.putExtra("message", msg)
                    intent.putExtra("exception_type", "UserSuspendedException")
                    intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                    startActivityCompat(intent)
                } else if (e.error.exception == "UserRejectedException") {
                    val intent = Intent(this, UserSuspendedActivity::class.java)
                    intent.putExtra("message", msg)
                    intent.putExtra("exception_type", "UserRejectedException")
                    intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                    startActivityCompat(intent)
                } else if (e.error.exception == "CommunityAlreadyJoinedException") {
                    // Restarts MainActivity as the only activity in a new task and finishes this
                    // one.
                    val intent = Intent(this, MainActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(intent)
                    finish()
                } else if (e.error.exception == "InvalidTokenProvided") {
                    handleLogout()
                }
            } catch (exp: Exception) {
                exp.printStackTrace()
            }

        } else if (e is RetrofitError) {
            // A live connection combined with a NETWORK-kind failure is read as the server being
            // down. For example, Wi-Fi connected plus a timeout shows the app-down message.
            // Airplane mode, or any other error kind while connected, shows the connection toast.
            if(isInternetAvailable() && e.kind == RetrofitError.Kind.NETWORK) {
                val msg = getString(R.string.error_app_is_down)
                toastShort(this, msg)
            } else {
                toastShort(this, "Please check your internet connection.")
            }
        }
    }

    /**
     * Narrower than handleError: it reacts only to an invalid token and shows no screen or toast
     * for anything else.
     */
    fun handleException(e: Exception){
        if (e is ServerException) {
            try {
                if(e.error.exception == "InvalidTokenProvided"){
                    handleLogout()
                }
            }catch (exp: Exception){
                exp.printStackTrace()
            }

        }
    }

    fun handleLogout(){
        // The Facebook session, app token and local tables are all cleared before MainActivity
        // starts, so it opens with no signed-in state.
        val loginManager = LoginManager.getInstance()
        loginManager.logOut()

        AppBase.config.appToken = ""
        nukeAll()

        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

    //Clean sqlite database
    private fun nukeAll() {
        // Uses the application instance and the shared writable database, not this activity's
        // context.
        DbHelperImpl(AppBase.instance).nukeTables(Database.writableDatabase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // draw system bar backgrounds and flatten the action bar on Lollipop and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // Zero elevation removes the action bar's shadow.
            actionBarNotNull.elevation = 0f
        }
        Log.d(TAG, "notification key ${intent.getStringExtra(EXTRA_NOTIFICATION_TYPE)}")
        // Safe calls cover an intent with no extras; a missing key counts as false.
        val containsKey = intent?.extras?.containsKey(EXTRA_NOTIFICATION_TYPE) ?: false
        if (containsKey) {
            AnalyticsTracker.sendNotificationOpenedApp(intent)
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart and onPause both record the current time in milliseconds as the last app
        // interaction.
        Attention.lastAppInteraction = System.currentTimeMillis()
    }

    override fun onPause() {
        super.onPause()
        Attention.lastAppInteraction = System.currentTimeMillis()
    }

    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)
        // Mirrors the title onto the support action bar as well as the window.
        actionBarNotNull.title = title
    }

    override fun setTitle(titleId: Int) {
        // Resolves the resource and goes through setTitle(CharSequence), so the action bar is
        // updated too.
        title = getString(titleId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // activityResultHandler defaults to a no-op, so unassigned activities just fall through
        // to the broadcast.
        activityResultHandler(requestCode, resultCode, data)
        // Fragments listening for BROADCAST_ACTIVITY_DATA receive the same codes and data intent.
        sendBroadcast(Intent(BaseFragment.BROADCAST_ACTIVITY_DATA).putExtra("onActivityResult", true)
                .putExtra("resultCode", resultCode)
                .putExtra("requestCode", requestCode)
                .putExtra("data", data))
        Log.d(TAG, "onActivityResult: $requestCode, $resultCode, $data")
    }

    fun startActivityCompat(intent: Intent) {
        try {
            // Requests a scene-transition animation. If this throws IllegalArgumentException, the
            // error is printed and the activity is not started.
            ActivityCompat.startActivity(this, intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle())
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            // The action bar's home/up button behaves like the back button.
            if (item.itemId == android.R.id.home) {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows/Hide loading view. When called with show=false, loading view is removed.
     * @param show show or hide loading screen.
     */
    fun showLoading(show: Boolean, text: String? = null) {
        // The work is posted to a Handler on the calling thread's looper, so it runs after the
        // current message. Calling with show=true while the overlay is already attached changes
        // nothing, not even the text.
        Handler().post {
            val rootView = window.decorView.findViewById(Window.ID_ANDROID_CONTENT) as ViewGroup
            if (show && loadingView == null) {
                loadingView = layoutInflater.inflate(R.layout.loading, null)
                (loadingView?.findViewById(R.id.loadingLayerText) as TextView).text = if(text != null) text else ""
                rootView.addView(loadingView)
            } else if (!show) {
                if (loadingView != null) {
                    rootView.removeView(loadingView)
                }
                loadingView = null
            }

        }
    }

    /**
     * With isReplace, the container's fragment is replaced without a back-stack entry. Otherwise
     * the fragment is added on top and pushed onto the back stack under its toString name.
     * Failures are logged, not thrown.
     */
    fun addFragment(f: BaseFragment, isReplace: Boolean = false){
        fragmentManager.beginTransaction()?.apply {
            try {
                if (isReplace) {
                    replace(R.id.mainContainer, f)
                } else {
                    add(R.id.mainContainer, f).addToBackStack(f.toString())
                }
                // Allowing state loss keeps a fragment added after the state was saved from being
                // dropped.
                commitAllowingStateLoss()
            }catch (e: Exception){
                Log.e(TAG, "addFragment failed", e)
            }

        }
    }

    fun isInternetAvailable(): Boolean {
        val mgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Returns true only when there is an active network and it reports being connected.
        if(mgr.activeNetworkInfo != null){
            val ni = mgr.activeNetworkInfo
            if (ni.isConnected) {
                return true
            }
        }
        return false
    }

    /**
     * Queries the user's status and handles any error.
     */
    protected fun checkUserStatus() {
        // Runs the status request asynchronously. Any error goes to handleError, so a banned,
        // suspended or rejected account, or an invalid token, triggers the matching navigation.
        AsyncRequest<ResponseUserVerification>()
                .onExec { API().userStatus() }
                .onError { error ->
                    handleError(error)
                }
                .query()
    }
}
