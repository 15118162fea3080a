/*
 * Looks up a venue by id in VenueStorage and copies one field, picked by an extractor such as
 * VenueName, through CopyText. When the lookup gives null, nothing is copied.
 */
package com.veldalix.app.ui.activity

import com.veldalix.app.services.v1.Venue
import com.veldalix.app.storage.VenueStorage

class CopyVenueField(val copyText: CopyText) : (String?, (Venue) -> String?) -> Unit {
    override fun invoke(venueId: String?, field: (Venue) -> String?) {
        VenueStorage[venueId]?.let {
            copyText(field(it))
        }
    }
}
