/*
 * Base for fragments hosted by a BaseActivity. It holds the host between attach and detach, sends
 * the host's activity results to this fragment, and listens for broadcasts on a package-scoped
 * action while the fragment exists. The order of lifecycle calls matters: onAttach sets
 * baseActivity before onCreate registers the receiver, and onDestroy unregisters the receiver
 * before onDetach clears the reference. The helpers for starting activities, checking connectivity
 * and checking user status all go through that host reference.
 */
package com.veldalix.app.ui.fragment

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.app.Fragment
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.support.v4.content.ContextCompat

import com.veldalix.app.network.API
import com.veldalix.app.network.AsyncRequest
import com.veldalix.app.services.v1.ResponseUserVerification
import com.veldalix.app.ui.activity.BaseActivity

open class BaseFragment : Fragment() {

    @set:JvmName("setActivity")
    var baseActivity: BaseActivity? = null

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // Any other host type is rejected at attach time, so later code can rely on the
        // BaseActivity API such as handleError and startActivityCompat.
        if(activity !is BaseActivity) throw IllegalArgumentException("Fragment can work only " +
                "with MainActivity instances")
        baseActivity = activity
        // Forward activity results to this fragment
        activity.activityResultHandler = { requestCode, resultCode, data ->
            onActivityResult(requestCode, resultCode, data)
        }
    }

    interface ScrollableToTop {
        fun scrollToTop()
    }

    override fun onDetach() {
        baseActivity = null
        super.onDetach()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        baseActivity?.registerReceiver(activitySignalsReceiver, activitySignalsIntentFilter)
    }

    override fun onDestroy() {
        super.onDestroy()
        baseActivity?.unregisterReceiver(activitySignalsReceiver)
    }

    private val activitySignalsReceiver = object: BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            onActivitySignal(intent)
        }

    }

    /**
     * Only intents whose action equals BROADCAST_ACTIVITY_DATA reach activitySignalsReceiver.
     */
    private val activitySignalsIntentFilter = IntentFilter(BROADCAST_ACTIVITY_DATA)

    protected fun onActivitySignal(intent: Intent) {
        intent.getBooleanExtra("onActivityResult", false)
    }

    companion object {
        /**
         * Resolves to "com.veldalix.app.ui.fragment.activity2fragment-data"; senders must use
         * exactly this action.
         */
        val BROADCAST_ACTIVITY_DATA = BaseFragment::class.java.`package`.name + ".activity2fragment-data"
    }

    fun startActivityCompat(intent: Intent) {
        this.baseActivity?.startActivityCompat(intent)
    }

    fun checkLocationPermission() = ContextCompat.checkSelfPermission(this.activity, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun isInternetAvailable(): Boolean {
        val connectivityManager =
                baseActivity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, activeNetworkInfo is null, so isConnected is read only after the
        // null test passes.
        return (connectivityManager.activeNetworkInfo != null
                && connectivityManager.activeNetworkInfo.isConnected)
    }

    protected fun checkUserStatus() {
        // The user status is requested in the background and the response is not read. Only a
        // failure reaches the host's error handler, and that call is skipped if the fragment has
        // already detached.
        AsyncRequest<ResponseUserVerification>()
                .onExec {
                    API().userStatus()
                }
                .onError {
                    this.baseActivity?.handleError(it)
                }
                .query()
    }
}
