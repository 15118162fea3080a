/*
 * Extractor for CopyVenueField that returns the venue name, typed as non-null.
 */
package com.veldalix.app.ui.activity

import com.veldalix.app.services.v1.Venue

object VenueName : (Venue) -> String {
    override fun invoke(venue: Venue) = venue.name
}
