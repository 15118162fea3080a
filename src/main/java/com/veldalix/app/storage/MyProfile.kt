/*
 * Caches a single BasicProfile, defaulting to BasicProfile.EMPTY, and derives flags and the other
 * side of an id pair from it.
 */
package com.veldalix.app.storage

import com.veldalix.app.services.v1.BasicProfile

object MyProfile : Cache<BasicProfile>("me") {
    override val defaultValue: BasicProfile = BasicProfile.EMPTY
    override val className: Class<BasicProfile> = BasicProfile::class.java

    val haveInterests: Boolean
        get() = isCached && !data.interests.isNullOrEmpty()

    /**
     * Returns whichever id is not this profile's. If neither matches, userId1 is returned.
     */
    fun getCompanion(userId1: String, userId2: String): String {
        return if (data.id.orEmpty() == userId1) userId2 else userId1
    }

    /**
     * True only when id, name and surname are all non-empty.
     */
    val isCached
        get() = arrayOf(data.id, data.name, data.surname).all { !it.isEmpty() }
}
