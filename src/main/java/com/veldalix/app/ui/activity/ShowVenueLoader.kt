package com.veldalix.app.ui.activity

import com.veldalix.app.network.NetworkFacade

internal class ShowVenueLoader(val activity: UserVerificationActivity, private val venueId: String) : (() -> Unit) {

    override fun invoke() {
        // Loading shows before the request starts. The result handler hides it on success and on
        // failure.
        activity.showLoading(true)
        NetworkFacade.venue(venueId, true, ShowVenueResultHandler(this))
    }

}
