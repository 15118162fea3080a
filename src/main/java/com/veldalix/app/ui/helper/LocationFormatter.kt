/*
 * Rounds a coordinate to three decimals, so 12.34567 becomes 12.346; zero returns 0.0.
 */
package com.veldalix.app.ui.helper

class LocationFormatter {

    companion object {

        fun formatLocation(location: Double): Double {
            return if (location != 0.0) {
                Math.round(location * 1000).toDouble() / 1000
            } else {
                0.0
            }
        }
    }
}
