/*
 * Feeds the venue pager one VenueFragment per venue, and every fragment gets the same canSend
 * flag.
 */
package com.veldalix.app.ui.activity

import android.app.FragmentManager
import android.support.v13.app.FragmentStatePagerAdapter
import com.veldalix.app.services.v1.Venue
import com.veldalix.app.ui.fragment.VenueFragment

class VenuesPanelAdapter(private val activity: UserVerificationActivity,
                                         private val list: List<Venue>,
                                         private val canSend: Boolean,
                                         manager: FragmentManager) : FragmentStatePagerAdapter(manager) {

    /**
     * A new fragment is built for each request, so position must be within 0 until list.size or
     * the list lookup throws.
     */
    override fun getItem(position: Int): VenueFragment = VenueFragment.newInstance(list[position], canSend)

    override fun getCount(): Int = list.size

}
