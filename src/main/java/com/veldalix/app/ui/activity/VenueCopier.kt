package com.veldalix.app.ui.activity

import com.veldalix.app.services.v1.Venue
import com.veldalix.app.storage.VenueStorage

private class VenueCopier(
	private val copyIt: ClipboardCopier
) : (String?, (Venue) -> String?) -> Unit {
	override fun invoke(id: String?, cb: (Venue) -> String?) {
		// An unknown id copies nothing, and a null value from the getter is skipped.
		VenueStorage.get(id)?.let { copyIt(cb(it)) }
	}
}
