/*
 * Base class for table-bound DAOs: each subclass supplies a table name, and the helpers run
 * inserts, deletes, counts, upserts and id lookups on the shared Database helper's readable or
 * writable connection. measureTime wraps any operation and logs its duration. Id lookups split
 * long id lists into batches of SELECT_BATCH_SIZE so that each IN clause stays bounded.
 */
package com.veldalix.app.storage

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.veldalix.app.entity.DbEntity
import vc.rux.kotan.mapFirstIntAndClose
import vc.rux.kotan.queryAndMap
import vc.rux.kotan.queryCursor
import vc.rux.kotan.queryFirstAndMap
import vc.rux.kotan.transaction

abstract class DAOBase<T : DbEntity>(protected var tableName: String) {
    /**
     * TAG is the runtime subclass name, so measureTime logs show which concrete DAO ran.
     */
    protected val TAG = javaClass.simpleName
    val SELECT_BATCH_SIZE = 500

    protected val readableDb get() = Database.readableDatabase
    protected val writableDb get() = Database.writableDatabase


    fun insert(entity: DbEntity) =
        writableDb.transaction {
            it.insertOrThrow(tableName, null, entity.toContentValues())
        }

    fun nuke() =
        writableDb.delete(tableName, null, null)

    fun count() =
        readableDb.queryCursor(tableName, columns = arrayOf("COUNT(*)")).mapFirstIntAndClose(0)


    fun <T> measureTime(operationName: String, f: () -> T): T {
        val start = System.currentTimeMillis()
        val res = f()
        val end = System.currentTimeMillis()
        Log.d(TAG, "Time measurement for $operationName: ${end - start}ms")
        return res
    }

    fun updateOrInsert(
        db: SQLiteDatabase,
        entity: T,
        key: String,
        value: String
    ): Boolean {
        val cv = entity.toContentValues()
        // update returns the number of affected rows; zero means no row has this key, so the same
        // values are inserted instead, and insert's -1 signals failure.
        return when (db.update(tableName, cv, "$key = ?", arrayOf(value))) {
            0 -> if (-1L == db.insert(tableName, null, cv)) {
                false
            } else
                true
            else -> true
        }
    }

    protected fun <T> getByStringIds(
        list: List<String>,
        idKey: String,
        mapper: (Cursor) -> T
    ): List<T> {
        val res = ArrayList<T>(list.size)
        // For 1200 ids, floor(1200 / 500) is 2, so i runs over 0..2 and the chunks cover 0-499,
        // 500-999 and 1000-1199.
        val rangeEnd = kotlin.math.floor(list.size / SELECT_BATCH_SIZE.toDouble()).toInt()
        for (i in (0..rangeEnd)) {
            val (sublistStart, sublistEnd) = SELECT_BATCH_SIZE * i to SELECT_BATCH_SIZE * (i + 1)
            val chunk = list.subList(sublistStart, minOf(sublistEnd, list.lastIndex + 1))
            // Builds one placeholder per id in the chunk, e.g. three ids give "?,?,?".
            val placeholders = "?".repeat(chunk.size).toCharArray().joinToString(separator = ",")
            res += readableDb.queryAndMap(
                tableName,
                selection = "$idKey IN ($placeholders)",
                selectionArgs = chunk.toTypedArray(),
                mapper = mapper
            )
        }
        return res
    }

    protected fun <T> getByStringId(
        stringId: String,
        idKey: String,
        mapper: (Cursor) -> T,
        default: T? = null
    ) = readableDb.queryFirstAndMap(
        tableName, selection = "$idKey == ?",
        selectionArgs = arrayOf(stringId),
        default = default,
        limit = "1",
        mapper = mapper
    )
}
