/*
 * Serializable location value whose equality ignores the timestamp.
 */
package com.veldalix.app.services.v1

import java.io.Serializable
import java.util.Date

data class UserLocation constructor(val longitude: Double = 0.0,
                                    val latitude: Double = 0.0,
                                    val accuracy: Double = 0.0,
                                    val timestamp: Date = Date()) : Serializable {
    /**
     * Two locations with the same coordinates and accuracy but different timestamps compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && other is UserLocation && this.latitude == other.latitude
                && this.longitude == other.longitude && this.accuracy == other.accuracy
    }

    /**
     * Combines the same three fields by XOR and leaves out the timestamp, as equals does.
     */
    override fun hashCode(): Int = latitude.hashCode() xor longitude.hashCode() xor accuracy.hashCode()
}
