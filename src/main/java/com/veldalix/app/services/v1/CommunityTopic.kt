/*
 * Topic with an id, a name and an optional weight that can be serialized; topics sort by weight,
 * while the hash depends on id alone.
 */
package com.veldalix.app.services.v1

import java.io.Serializable

data class CommunityTopic(
    var id: String = "",
    var name: String = "",
    val weight: Double? = 0.0
) : Serializable, Comparable<CommunityTopic> {
    /**
     * Null weight counts as 0.0.
     */
    override fun compareTo(other: CommunityTopic): Int {
        // Example: weight 0.3 against null compares 0.3 with 0.0 and gives a positive result, so
        // an ascending sort puts the null-weight topic first.
        return (weight ?: 0.0).compareTo(other.weight ?: 0.0)
    }

    /**
     * Data-class equality checks all three fields, so equal topics always share an id and
     * therefore a hash.
     */
    override fun hashCode(): Int = id.hashCode()
}
