package com.veldalix.app.ui.activity

import com.veldalix.app.services.v1.ResponseVenues
import com.veldalix.app.storage.VenueStorage

/**
 * Passes every venue from a venues response to VenueStorage.update.
 */
private object VenuesUpdater : (ResponseVenues) -> Unit {
	override fun invoke(response: ResponseVenues) {
		VenueStorage.update(response.venues)
	}
}
