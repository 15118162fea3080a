/*
 * Extension helpers for SwipeRefreshLayout. One turns the swipe gesture and the spinner on or off
 * together. The other applies four scheme colors and the spinner's vertical end offset, then
 * returns the same layout for chaining.
 */
package com.veldalix.app.ui.component

import android.os.Build
import android.support.v4.widget.SwipeRefreshLayout
import android.util.TypedValue
import com.veldalix.app.R

/**
 * SwipeRefreshLayout Kotlin Enhancers
 */

fun SwipeRefreshLayout.showOnlyAnimation(show: Boolean) {
    // Disabling also stops the user from starting a refresh by swiping.
    isEnabled = show
    isRefreshing = show
}

fun SwipeRefreshLayout.configure(): SwipeRefreshLayout {
    setColorSchemeResources(R.color.swipeLayoutColor1,
            R.color.swipeLayoutColor2,
            R.color.swipeLayoutColor3,
            R.color.swipeLayoutColor4)
    // 25 dp becomes pixels using display density, e.g. 50 px at density 2.0.
    setProgressViewOffset(false, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            25f, resources.displayMetrics).toInt())
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        // On KitKat and newer this replaces the earlier offset with a raw 100 px, ignoring
        // density.
        setProgressViewOffset(false, 0, 100)
    }
    return this
}
