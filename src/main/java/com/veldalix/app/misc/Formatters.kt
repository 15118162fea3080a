package com.veldalix.app.misc

/**
 * Distance [meters] to String (e.g. "nearby", "700m" or "3km")
 */
fun formatDistanceHumans(distance: Int?): String? {
    if (distance == null) return null
    // Truncates to whole hundreds first: 1499 becomes 1400 and shows "1km"; 2500 shows "3km".
    val roundedMeters = distance / 100 * 100
    return when {
        roundedMeters < 500 -> "nearby"
        roundedMeters < 1000 -> roundedMeters.toString() + "m"
        // Above 1000 km, rounds to whole thousands: 1600000 m shows "2000km".
        roundedMeters > 1000000 -> (Math.round(roundedMeters / 1000 / 1000.0) * 1000).toString() + "km"
        else -> Math.round(roundedMeters / 1000.0).toString() + "km"
    }
}

/**
 * Distance [meters] to String (e.g. "nearby", "~100m" or "~3km")
 */
fun formatDistanceVenues(distance: Int?): String? {
    if (distance == null) return null
    // "nearby" only below 100 m here: 150 becomes 100 and shows "~100m".
    val roundedMeters = distance / 100 * 100
    return when {
        roundedMeters < 100 -> "nearby"
        roundedMeters < 1000 -> "~" + roundedMeters + "m"
        else -> "~" + Math.round(roundedMeters / 1000.0) + "km"
    }
}
