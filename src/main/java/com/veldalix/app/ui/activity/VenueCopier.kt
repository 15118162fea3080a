/*
 * Looks up a stored venue by id and copies the chosen field to the clipboard. Unknown ids are
 * skipped.
 */
package com.veldalix.app.ui.activity

import com.veldalix.app.services.v1.Venue
import com.veldalix.app.storage.VenueStorage

private class VenueCopier(
	private val copyIt: ClipboardCopier
) : (String?, (Venue) -> String?) -> Unit {
	override fun invoke(venueId: String?, field: (Venue) -> String?) {
		VenueStorage.get(venueId)?.let { copyIt(field(it)) }
	}
}
