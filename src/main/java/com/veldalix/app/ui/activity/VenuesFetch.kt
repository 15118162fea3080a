/*
 * Wraps a venues request for one fixed location as a no-argument call through the shared API
 * instance.
 */
package com.veldalix.app.ui.activity

import android.location.Location
import com.veldalix.app.network.API
import com.veldalix.app.services.v1.Response
import com.veldalix.app.services.v1.ResponseVenues

private class VenuesFetch(
	private val loc: Location
) : () -> Response<ResponseVenues> {
	override fun invoke() = API.instance.venues(loc)
}
