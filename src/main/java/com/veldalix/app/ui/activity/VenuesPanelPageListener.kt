/*
 * Keeps the venue panel header and the previous/next buttons in step with the selected pager page,
 * and ignores scroll callbacks.
 */
package com.veldalix.app.ui.activity

import android.support.v4.view.ViewPager
import android.view.View
import android.widget.TextView
import com.veldalix.app.services.v1.Venue

class VenuesPanelPageListener(private val headerText: TextView,
                              private val adapter: VenuesPanelAdapter,
                              private val list: List<Venue>,
                              private val navButtons: Pair<TextView, TextView>) : ViewPager.OnPageChangeListener {

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        // An out-of-range position shows an empty header instead of failing the list lookup.
        headerText.text = if (position < adapter.count) list[position].name else ""
        navButtons.first.visibility = if (position > 0) View.VISIBLE else View.INVISIBLE
        // Next stays visible while another page follows: with 3 pages it shows at positions 0 and
        // 1 and hides at 2.
        navButtons.second.visibility = if (position <= adapter.count - 2) View.VISIBLE else View.INVISIBLE
    }

    override fun onPageScrollStateChanged(state: Int) {}

}
