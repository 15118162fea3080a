package com.veldalix.app.storage

import com.veldalix.app.services.v1.Venue

object VenueStorage : Cache<VenueStorage.VenuesCollection>("venues") {
    override val className: Class<VenuesCollection> = VenuesCollection::class.java
    override val defaultValue = VenuesCollection()

    class VenuesCollection : HashMap<String, Venue>() {}

    /**
     * Null for a null or unknown id.
     */
    operator fun get(id: String?): Venue? = if (id == null) null else data[id]

    /**
     * A null id stores nothing.
     */
    operator fun set(id: String?, venue: Venue) {
        if (id == null) return
        data[id] = venue
        save()
    }

    fun update(venue: Venue) {
        this[venue.id] = venue
    }

    /**
     * Saves once for the whole list; venues without an id are skipped.
     */
    fun update(venues: List<Venue>) {
        venues.forEach { venue -> venue.id?.let { data[it] = venue } }
        save()
    }
}
