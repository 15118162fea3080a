package com.veldalix.app.ui.activity

import com.veldalix.app.services.v1.Venue

/**
 * Reads a venue's name, which is non-null, for use as a field accessor.
 */
private object VenueNameGetter : (Venue) -> String {
	override fun invoke(venue: Venue) = venue.name
}
