package com.veldalix.app.ui.activity

import com.veldalix.app.services.v1.Venue

/**
 * Reads a venue's location address, which may be null.
 */
private object VenueAddressGetter : (Venue) -> String? {
	override fun invoke(venue: Venue) = venue.location.address
}
