/*
 * Converts incoming BasicProfile records to DbProfile rows and updates or inserts each one by user
 * ID, with one write transaction for the whole batch.
 */
package com.veldalix.app.storage

import com.veldalix.app.entity.DbProfile
import com.veldalix.app.services.v1.BasicProfile
import vc.rux.kotan.transaction

class ProfileDAOImpl: SyncableRemoteDAO<DbProfile> (
    name = DbProfile.TABLE_NAME,
    pKey = DbProfile.COL_USER_ID,
    mapper = DbProfile.MAPPER
) {
    fun update(profiles: Collection<BasicProfile>) {
        measureTime("update") {
            writableDb.transaction { db ->
                profiles
                    .map { DbProfile(it) }
                    .forEach { updateOrInsert(db, it, DbProfile.COL_USER_ID, it.userId) }
            }
        }
    }

    /**
     * Wraps one profile in a one-element list so it takes the batch path.
     */
    fun update(profile: BasicProfile) {
        update(listOf(profile))
    }
}
