/*
 * Stores one link between a dialog and a community as a pair of integer ids. toContentValues
 * writes only the pair and leaves _id out. MAPPER reads a Cursor row back and sets _id afterwards.
 */
package com.veldalix.app.entity

import android.content.ContentValues
import android.database.Cursor

import vc.rux.kotan.getInt

class DbDialogCommunity(val communityId: Int, val dialogId: Int, override var _id: Int = 0) : DbEntity {
    override fun toContentValues(): ContentValues {
        val cv = ContentValues()
        cv.put(COL_DIALOG_ID, dialogId)
        cv.put(COL_COMMUNITY_ID, communityId)
        return cv
    }

    companion object {
        const val TABLE_NAME = "DialogCommunity"
        const val COL_ID = "_id"
        const val COL_DIALOG_ID = "dialogId"
        const val COL_COMMUNITY_ID = "communityId"

        /**
         * The UNIQUE pair refuses a duplicate link, and each id has its own index for lookups by
         * either side.
         */
        val schema: Array<String> get() = arrayOf(
            "CREATE TABLE IF NOT EXISTS $TABLE_NAME " + arrayOf(
                "$COL_ID INTEGER NOT NULL",
                "$COL_DIALOG_ID INT NOT NULL",
                "$COL_COMMUNITY_ID INT NOT NULL",
                "PRIMARY KEY ($COL_ID DESC)",
                "UNIQUE(`$COL_DIALOG_ID`, `$COL_COMMUNITY_ID`)"
            ).joinToString(",\n", prefix = "(", postfix = ")"),
            "CREATE INDEX `communitydialog_communityId_index` ON `$TABLE_NAME` (`$COL_COMMUNITY_ID`)",
            "CREATE INDEX `communitydialog_dialogId_index` ON `$TABLE_NAME` (`$COL_DIALOG_ID`)"
        )

        val MAPPER = { it: Cursor -> DbDialogCommunity(
            dialogId = it.getInt(COL_DIALOG_ID),
            communityId = it.getInt(COL_COMMUNITY_ID)
        ).apply {
            // Set after construction, since the constructor's default leaves it at 0.
            _id = it.getInt(COL_ID)
        }}
    }
}
