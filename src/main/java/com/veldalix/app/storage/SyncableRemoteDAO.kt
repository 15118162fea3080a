package com.veldalix.app.storage

import android.database.Cursor
import com.veldalix.app.entity.DbEntity

/**
 * A table whose rows mirror server objects, keyed by the server's string id in the pKey column.
 */
abstract class SyncableRemoteDAO<T : DbEntity>(
    name: String,
    protected val pKey: String,
    val mapper: (Cursor) -> T
) : DAOBase<T>(name) {

    fun findByRemoteId(id: String): T? = measureTime("findByRemoteId") {
        getByStringId(id, pKey, mapper)
    }

    fun findByRemoteIds(ids: List<String>): List<T> = measureTime("findByRemoteIds") {
        getByStringIds(ids, pKey, mapper)
    }

    open fun deleteById(id: String) {
        writableDb.delete(tableName, "$pKey = ?", arrayOf(id))
    }
}
