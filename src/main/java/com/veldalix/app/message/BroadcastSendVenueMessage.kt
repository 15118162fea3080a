/*
 * Serializable payload holding a venue id and fallback text; built from a Venue, a null id becomes
 * empty.
 */
package com.veldalix.app.message

import com.veldalix.app.services.v1.Venue

import java.io.Serializable

class BroadcastSendVenueMessage(val venueId: String, val alternativeText: String) : Serializable {
    constructor(venue: Venue) : this(venue.id ?: "",
            venue.name + if (venue.contacts?.website != null) " - " + venue.contacts?.website else "")
}
