package com.veldalix.app.entity

import android.location.Location
import com.veldalix.app.network.API
import com.veldalix.app.services.v1.UserLocation
import com.google.gson.Gson
import java.util.Date

/**
 * The Gson used to (de)serialize entity extras; it is the API's, with the server date format.
 */
val gson = object : ThreadLocal<Gson>() {
    override fun initialValue(): Gson = API.gson
}

/**
 * The fix's coordinates and accuracy, stamped with the fix's time.
 */
fun userLocationFactory(location: Location): UserLocation =
        UserLocation(longitude = location.longitude,
                latitude = location.latitude,
                accuracy = location.accuracy.toDouble(),
                timestamp = Date(location.time))
