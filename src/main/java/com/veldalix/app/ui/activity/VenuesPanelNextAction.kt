/*
 * Moves the pager one page forward, but never past the last page.
 */
package com.veldalix.app.ui.activity

import android.support.v4.view.ViewPager

internal class VenuesPanelNextAction(private val pager: ViewPager, private val adapter: VenuesPanelAdapter) : () -> Unit {

    override fun invoke() {
        // With 3 pages this stops at index 2.
        if (pager.currentItem < adapter.count - 1) {
            pager.currentItem = pager.currentItem + 1
        }
    }

}
