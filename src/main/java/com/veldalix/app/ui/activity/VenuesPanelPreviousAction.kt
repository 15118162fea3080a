/*
 * Moves the pager one page back and does nothing on the first page.
 */
package com.veldalix.app.ui.activity

import android.support.v4.view.ViewPager

internal class VenuesPanelPreviousAction(private val pager: ViewPager) : () -> Unit {

    override fun invoke() {
        if (pager.currentItem > 0) {
            pager.currentItem = pager.currentItem - 1
        }
    }

}
