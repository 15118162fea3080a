/*
 * Keeps a map from profile id to BasicProfile on top of Cache. Each update replaces the entry for
 * that id and calls save() at once.
 */
package com.veldalix.app.storage

import com.veldalix.app.services.v1.BasicProfile

object FullProfilesStorage : Cache<FullProfilesStorage.ProfilesCollection>("profiles") {
    override val className: Class<ProfilesCollection> = ProfilesCollection::class.java
    override val defaultValue = ProfilesCollection()

    class ProfileContainer(
        var p: BasicProfile
    )

    class ProfilesCollection : HashMap<String, ProfileContainer>() {}

    fun update(person: BasicProfile): BasicProfile {
        data[person.id] = ProfileContainer(person)
        save()
        return person
    }

    /**
     * Returns null when the id has no entry.
     */
    fun get(id: String): BasicProfile? {
        return data[id]?.p
    }
}
