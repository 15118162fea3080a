/*
 * Extension helpers used across the app; all are stateless except the random picks, which share
 * one Random seeded with the start time.
 */
package com.veldalix.app.misc

import android.content.ComponentName
import android.content.Context
import android.location.LocationManager
import android.webkit.WebView

import bolts.Continuation
import bolts.Task

import com.veldalix.Constants
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import java.util.Random

/**
 * Extension functions to improve code beauty
 */

private val internalRandom = Random(System.currentTimeMillis())

val ComponentName.simpleClassName: String
    get() = this.className.substringAfterLast(".", getShortClassName())

/**
 * An empty array throws, since nextInt needs a positive bound.
 */
fun <E> Array<E>.getRandom() = this[internalRandom.nextInt(this.size)]

fun <E> List<E>.getRandom() = this[internalRandom.nextInt(this.size)]

/**
 * The lambda runs only for a null receiver, so a costly default is computed lazily.
 */
inline fun <reified T> T?.or(compute: () -> T) = this ?: compute.invoke()

/**
 * Calls function block with the receiver and returns the receiver
 */
inline infix fun <reified T> T.block(f: T.() -> Unit): T {
    f()
    return this
}

/**
 * Calls function block if data is null
 */
inline fun <reified T> Any?.ifNull(block: () -> T): T? = if (this != null) null else block.invoke()

/**
 * Calls function block if data is not null
 */
inline infix fun <reified T> T?.ifPresent(block: (T) -> Unit): T? {
    if (this != null) block.invoke(this)
    return this
}

/**
 * On an emulator, the passive provider is returned without checking other providers.
 */
val LocationManager.bestProvider: String
    get() = if (Constants.IS_EMULATOR) "passive" else bestRealProvider

val LocationManager.bestRealProvider: String
    get() = when {
        // GPS is returned whenever the network provider is disabled.
        isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
        else -> LocationManager.GPS_PROVIDER
    }

/**
 * Posted to the view's queue, so callers need not be on the UI thread; null HTML loads an empty
 * page.
 */
fun WebView.loadHTML(html: String?) = post { loadDataWithBaseURL(null, html ?: "", "text/html", "utf-8", null) }

fun Context.isPlayServicesAvailable(): Boolean {
    return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
}

fun <T> Task<T>.toUiThread(): Task<T> {
    // The identity continuation only switches the executor, so later continuations get the same
    // result or error on the UI thread.
    return continueWithTask(Continuation<T, Task<T>> { task -> task }, Task.UI_THREAD_EXECUTOR)
}

/**
 * Eager counterpart of the lambda-taking or: the default is evaluated even when unused.
 */
infix inline fun <T> T?.or(other: T) = this ?: other
