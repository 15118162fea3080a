/*
 * Inflates the main menu and handles its selections for a BaseMainActivity. The interests item
 * adds an InterestsFragment, and the profile item opens ProfileActivity with the stored profile
 * and interest filtering turned off. Each of these items also sends an analytics event.
 */
package com.veldalix.app.ui.component

import android.content.Intent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem

import com.veldalix.app.R
import com.veldalix.app.misc.AnalyticsTracker
import com.veldalix.app.storage.MyProfile
import com.veldalix.app.ui.activity.BaseMainActivity
import com.veldalix.app.ui.activity.ProfileActivity
import com.veldalix.app.ui.fragment.InterestsFragment

object MainScreenMenu {
	fun register(inflater: MenuInflater, menu: Menu): Menu {
		inflater.inflate(R.menu.main, menu)
		return menu
	}
	
	/**
	 * The expression returns Unit for either handled item and null for any other id or a null
	 * item.
	 */
	fun itemSelected(activity: BaseMainActivity, item: MenuItem?) = when (item?.itemId) {
		R.id.menuMainMyInterests -> {
			activity.addFragment(InterestsFragment.newInstance(), false)
			AnalyticsTracker.sendEvent("Menu item: My Interests")
		}
		R.id.menuMainMyProfile -> {
			activity.startActivity(Intent(activity, ProfileActivity::class.java)
				.putExtra(ProfileActivity.EXTRA_PERSON, MyProfile.data)
				.putExtra(ProfileActivity.EXTRA_FILTER_INTERESTS, false)
			)
			AnalyticsTracker.sendEvent("Menu item: My Profile")
		}
		else -> null
	}
}
