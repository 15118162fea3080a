/*
 * Receives the venue lookup result for ShowVenueLoader and shows either an error toast or a
 * one-venue panel, hiding the loader in both cases.
 */
package com.veldalix.app.ui.activity

import com.veldalix.app.services.v1.Venue
import vc.rux.kotan.toastShort

internal class ShowVenueResultHandler(private val parent: ShowVenueLoader): ((Exception?, Venue?) -> Unit) {

    override fun invoke(error: Exception?, venue: Venue?) {
        // A finishing or destroyed activity gets no UI updates, so the loader is not hidden here.
        if (parent.activity.isDestroyed || parent.activity.isFinishing) {
            return
        }
        if (error != null || venue == null) {
            parent.activity.showLoading(false)
            parent.activity.toastShort("Error while getting information about venue")
            return
        }

        parent.activity.showVenuesPanel(arrayListOf<Venue>(venue))
        parent.activity.showLoading(false)
    }

}
