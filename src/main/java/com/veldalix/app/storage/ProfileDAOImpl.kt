package com.veldalix.app.storage

import com.veldalix.app.entity.DbProfile
import com.veldalix.app.services.v1.BasicProfile
import vc.rux.kotan.transaction

class ProfileDAOImpl: SyncableRemoteDAO<DbProfile> (
    name = "Profile",
    pKey = "userId",
    mapper = DbProfile.MAPPER
) {
    fun update(communities: Collection<BasicProfile>) {
        measureTime("update") {
            // Every profile is inserted or updated by userId inside one transaction, rather than
            // one transaction per row.
            writableDb.transaction { db ->
                communities
                    .map { DbProfile(it) }
                    .forEach { updateOrInsert(db, it, "userId", it.userId) }
            }
        }
    }

    fun update(profile: BasicProfile) {
        update(listOf(profile))
    }
}
