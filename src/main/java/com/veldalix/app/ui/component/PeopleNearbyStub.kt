/*
 * Switches the empty-state stub between four people-nearby stages, each with a bouncing picture
 * and a message. Two stages also show an action button; the other two leave it hidden by
 * setImageAndText.
 */
package com.veldalix.app.ui.component

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.AttributeSet

import com.veldalix.app.R
import com.veldalix.app.misc.AnalyticsTracker
import com.veldalix.app.ui.activity.BaseMainActivity
import com.veldalix.app.ui.fragment.BaseFragment
import com.veldalix.app.ui.fragment.InterestsFragment

class PeopleNearbyStub : NoDataStub {
	constructor(ctx: Context, attrs: AttributeSet?, style: Int) : this(ctx, attrs)
	constructor(ctx: Context, attrs: AttributeSet?) : super(ctx, attrs)
	constructor(ctx: Context) : super(ctx)

	fun stageFindingLocation() =
		setImageAndText(R.drawable.nobody_location, R.string.noPeopleNoLocation, true)

	fun stageNoPeopleAround() =
		setImageAndText(R.drawable.nobody_around, R.string.noPeopleNearby, true)
			.setActionButton(R.string.noPeopleNearbyButton) {
				(context as? BaseMainActivity)?.apply {
					addFragment(InterestsFragment.newInstance(), true)
					AnalyticsTracker.sendEvent("No people around button: open my interests")
				}
			}

	fun stageNoInternetConnection() =
		setImageAndText(R.drawable.nobody_network, R.string.noPeopleNoConnection, true)

	fun stageNoLocationServices(fragment: BaseFragment) =
		setImageAndText(R.drawable.nobody_location, R.string.noPeopleLocationDisabled, true)
			.setActionButton(R.string.noPeopleLocationDisabledButton) {
				// Started from the fragment, so the result returns to that fragment's
				// onActivityResult with request code 1.
				fragment.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1)
				AnalyticsTracker.sendEvent("Location services are disabled button: open settings")
			}
}
