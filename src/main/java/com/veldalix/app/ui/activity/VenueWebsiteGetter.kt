package com.veldalix.app.ui.activity

import com.veldalix.app.services.v1.Venue

/**
 * Reads a venue's website, which is null when contacts are missing.
 */
private object VenueWebsiteGetter : (Venue) -> String? {
	override fun invoke(venue: Venue) = venue.contacts?.website
}
