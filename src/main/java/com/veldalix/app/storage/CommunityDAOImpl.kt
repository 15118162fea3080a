/*
 * Stores and reads community rows: update converts each CommunityEntity into a DbCommunity and
 * writes all of them in one writable transaction through updateOrInsert, keyed on the community
 * id, and findByManagerId maps the first row whose manager id matches.
 */
package com.veldalix.app.storage

import com.veldalix.app.entity.DbCommunity
import com.veldalix.app.services.v1.CommunityEntity
import vc.rux.kotan.queryFirstAndMap
import vc.rux.kotan.transaction

class CommunityDAOImpl : SyncableRemoteDAO<DbCommunity>(
  DbCommunity.TABLE_NAME,
  DbCommunity.COL_COMMUNITY_ID,
  DbCommunity.MAPPER
) {

  fun update(communities: Collection<CommunityEntity>) {
    measureTime("update") {
      writableDb.transaction { db ->
        communities.map { DbCommunity(it) }.forEach {
          // check throws IllegalStateException when a community is neither updated nor inserted,
          // and that exception leaves the transaction block.
          check(updateOrInsert(db, it, DbCommunity.COL_COMMUNITY_ID, it.communityId)) { "Community ${it.communityId} not stored" }
        }
      }
    }
  }

  fun findByManagerId(managerId: String) = measureTime("findByManagerId") {
    readableDb.queryFirstAndMap(
      tableName,
      selection = "${DbCommunity.COL_MANAGER_ID} = ?",
      selectionArgs = arrayOf(managerId),
      default = null,
      mapper = mapper
    )
  }
}
