/*
 * Maps a community between the entity received from the server and a row of the Community table.
 * The secondary constructor copies the entity's fields, and toContentValues writes them. MAPPER
 * reads a row back, setting _id from the autoincrement column after construction. schema holds the
 * statements that create the table and its two indexes.
 */
package com.veldalix.app.entity

import android.content.ContentValues
import android.database.Cursor
import com.veldalix.app.services.v1.CommunityEntity
import vc.rux.kotan.getInt
import vc.rux.kotan.getString

/**
 * The stored part of a CommunityEntity: the columns the screens read back (id, name, status) and
 * the manager id that findByManagerId looks up.
 */
class DbCommunity(
    val communityId: String,
    val name: String = "",
    val status: String? = null,
    val managerId: String = ""
) : DbEntity {

    constructor(entity: CommunityEntity) : this(
        communityId = entity.id,
        name = entity.name,
        status = entity.status,
        managerId = entity.managerId
    )

    /**
     * Stays 0 for a community built from an entity; only MAPPER fills it from a stored row.
     */
    override var _id: Int = 0

    /**
     * _id is not written. The unique index on communityId makes a second row with the same id
     * conflict.
     */
    override fun toContentValues(): ContentValues = ContentValues().also {
        it.put(COL_COMMUNITY_ID, communityId)
        it.put(COL_NAME, name)
        it.put(COL_STATUS, status)
        it.put(COL_MANAGER_ID, managerId)
    }

    companion object {
        const val TABLE_NAME = "Community"

        const val COL_ID = "_id"
        const val COL_COMMUNITY_ID = "communityId"
        const val COL_NAME = "name"
        const val COL_STATUS = "status"
        const val COL_MANAGER_ID = "managerId"

        /**
         * A Cursor extension, so each lookup by column name reads the cursor's current row; status
         * alone has a null default, matching its nullable column.
         */
        val MAPPER = fun Cursor.(): DbCommunity = DbCommunity(
            communityId = getString(COL_COMMUNITY_ID),
            name = getString(COL_NAME),
            status = getString(COL_STATUS, null),
            managerId = getString(COL_MANAGER_ID)
        ).also { it._id = getInt(COL_ID) }

        /**
         * A getter, so each access builds a new array; the column definitions are joined into one
         * parenthesised list inside CREATE TABLE.
         */
        val schema: Array<String> get() = arrayOf(
            "CREATE TABLE IF NOT EXISTS $TABLE_NAME " + arrayOf(
                "$COL_ID INTEGER PRIMARY KEY AUTOINCREMENT",
                "$COL_COMMUNITY_ID CHAR(24) NOT NULL",
                "$COL_NAME TEXT NOT NULL",
                "$COL_STATUS CHAR(20) DEFAULT NULL",
                "$COL_MANAGER_ID CHAR(24) NOT NULL"
            ).joinToString(",\n", prefix = "(", postfix = ")"),
            "CREATE UNIQUE INDEX `community_communityId_index` ON `$TABLE_NAME` (`$COL_COMMUNITY_ID`)",
            "CREATE INDEX `community_managerId_index` ON `$TABLE_NAME` (`$COL_MANAGER_ID`)"
        )
    }
}
