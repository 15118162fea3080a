/*
 * Interest that can be serialized, with an optional weight; a sort orders interests from lowest to
 * highest weight, and a null weight is treated as 0.0.
 */
package com.veldalix.app.services.v1

import java.io.Serializable

data class Interest(
    val id: String,
    val name: String,
    val weight: Double? = 0.0
) : Serializable, Comparable<Interest> {
    /**
     * Null weight counts as 0.0.
     */
    override fun compareTo(other: Interest): Int {
        return (weight ?: 0.0).compareTo(other.weight ?: 0.0)
    }
}
