/*
 * Manages the app's five SQLite tables, listed in allTables, and their creation statements, taken
 * from each entity's schema array. onCreate drops any existing tables and then runs every schema
 * statement in order; onUpgrade repeats onCreate for any old and new versions, so stored rows are
 * discarded rather than migrated. nukeTables instead deletes all rows while keeping each table's
 * structure.
 */
package com.veldalix.app.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.veldalix.AppBase
import com.veldalix.app.entity.DbCommunity
import com.veldalix.app.entity.DbDialog
import com.veldalix.app.entity.DbDialogCommunity
import com.veldalix.app.entity.DbMessage
import com.veldalix.app.entity.DbProfile

open class DbHelperImpl(val app: AppBase)
    : SQLiteOpenHelperWrapper(app, "db.db", 5) {
    val TAG = DbMessage::class.java.simpleName
    val allTables =
        arrayOf(
            DbMessage.TABLE_NAME,
            DbDialog.TABLE_NAME,
            DbCommunity.TABLE_NAME,
            DbDialogCommunity.TABLE_NAME,
            DbProfile.TABLE_NAME
        )


    /**
     * Dropping first lets onUpgrade reuse onCreate even when the tables already exist.
     */
    override fun onCreate(db: SQLiteDatabase) {
        dropTables(db)
        createTables(db)
    }

    private fun dropTables(db: SQLiteDatabase) {
        allTables.indices.forEach { i ->
            db.execSQL(
                "DROP TABLE IF EXISTS ${allTables[i]}"
            )
        }

    }

    fun createTables(db: SQLiteDatabase) {
        getSchemas().forEach {
            it.forEach {
                db.execSQL(it)
            }
        }
    }
     fun nukeTables(db: SQLiteDatabase){
         allTables.forEach{
              db.delete(it,null ,null)
         }
     }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onCreate(sqLiteDatabase)
    }




    fun getSchemas(): Array<Array<String>> {
        return arrayOf(
            DbMessage.schema,
            DbDialog.schema,
            DbCommunity.schema,
            DbDialogCommunity.schema,
            DbProfile.schema
        )
    }
}
