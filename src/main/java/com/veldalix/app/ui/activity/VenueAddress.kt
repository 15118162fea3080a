/*
 * Extractor for CopyVenueField that returns the venue location's address, which may be null.
 */
package com.veldalix.app.ui.activity

import com.veldalix.app.services.v1.Venue

object VenueAddress : (Venue) -> String? {
    override fun invoke(venue: Venue) = venue.location.address
}
