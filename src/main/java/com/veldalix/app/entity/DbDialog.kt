/*
 * Maps one dialog between a table row and a Kotlin object. An instance is built from a
 * SimpleDialogItem, or from a Cursor row through MAPPER. toContentValues turns it back into column
 * values for writing. The companion object holds the table and column names and the statements
 * that create the table and its two indexes, and all three paths share those column constants.
 */
package com.veldalix.app.entity

import android.content.ContentValues
import android.database.Cursor

import com.veldalix.app.services.v1.SimpleDialogItem
import com.veldalix.app.storage.MyProfile

import java.util.Date

import vc.rux.kotan.getInt
import vc.rux.kotan.getLong
import vc.rux.kotan.getString

class DbDialog(
    val companionId: String,
    var lastMessageId: Int = 0,
    var lastMessageStringId: String = "",
    var unreadCount: Int = 0,
    var lastUpdate: Date = Date(0),
    val dialogId: String? = null,
    val communityId: String? = null
) : DbEntity {
    /**
     * Takes the companion id from the last message's two user ids, and its string id, leaving
     * lastMessageId and _id at 0.
     */
    constructor(msg: SimpleDialogItem) : this(
        MyProfile.getCompanion(msg.lastMessage.userId1, msg.lastMessage.userId2.orEmpty()),
        lastMessageStringId = msg.lastMessage.id,
        unreadCount = msg.unreadCount,
        lastUpdate = msg.lastMessage.timestamp,
        dialogId = msg.id,
        communityId = msg.communityId
    )

    /**
     * toContentValues does not write this; only MAPPER fills it from COL_ID.
     */
    override var _id: Int = 0
    /**
     * This class neither writes nor reads user and lastMessage, so both stay null after MAPPER.
     */
    var user: DbProfile? = null
    var lastMessage: DbMessage? = null

    override fun toContentValues(): ContentValues {
        val cv = ContentValues()
        cv.put(COL_COMPANION_ID, companionId)
        cv.put(COL_LAST_MESSAGE_ID, lastMessageId)
        cv.put(COL_LAST_MESSAGE_STRING_ID, lastMessageStringId)
        // Stored as epoch milliseconds; MAPPER rebuilds the Date from that number, so the default
        // Date(0) is stored as 0.
        cv.put(COL_LAST_UPDATE, lastUpdate.time)
        cv.put(COL_UNREAD_COUNT, unreadCount)
        // The column is NOT NULL, so a null dialogId fails on insert; the unique index also
        // refuses a second row with the same dialogId.
        cv.put(COL_DIALOG_ID, dialogId)
        cv.put(COL_COMMUNITY_ID, communityId)
        return cv
    }

    companion object {
        const val TABLE_NAME = "Dialog"
        const val COL_ID = "_id"
        const val COL_COMPANION_ID = "companionId"
        const val COL_LAST_UPDATE = "lastUpdate"
        const val COL_LAST_MESSAGE_ID = "lastMessageId"
        const val COL_LAST_MESSAGE_STRING_ID = "lastMessageStringId"
        const val COL_UNREAD_COUNT = "unreadCount"
        const val COL_DIALOG_ID = "dialogId"
        const val COL_COMMUNITY_ID = "communityId"

        /**
         * Being a getter, this builds a fresh array on each access; the column list is joined with
         * commas inside parentheses into one CREATE TABLE statement.
         */
        val schema: Array<String> get() = arrayOf(
            "CREATE TABLE IF NOT EXISTS $TABLE_NAME " + arrayOf(
                "$COL_ID INTEGER NOT NULL",
                "$COL_DIALOG_ID CHAR(24) NOT NULL",
                "$COL_LAST_MESSAGE_ID INTEGER NOT NULL",
                "$COL_LAST_MESSAGE_STRING_ID CHAR(24) NOT NULL",
                "$COL_COMMUNITY_ID CHAR(24) DEFAULT NULL",
                "$COL_LAST_UPDATE LONG NOT NULL",
                "$COL_COMPANION_ID CHAR(24) NOT NULL",
                "$COL_UNREAD_COUNT INT NOT NULL DEFAULT 0",
                "PRIMARY KEY ($COL_ID DESC)"
            ).joinToString(",\n", prefix = "(", postfix = ")"),
            "CREATE INDEX `dialog_lastUpdate_index` ON `$TABLE_NAME` (`$COL_LAST_UPDATE` DESC)",
            "CREATE UNIQUE INDEX `dialog_dialogId_index` ON `$TABLE_NAME` (`$COL_DIALOG_ID`)"
        )

        val MAPPER = { it: Cursor -> DbDialog(
            companionId = it.getString(COL_COMPANION_ID),
            lastUpdate = Date(it.getLong(COL_LAST_UPDATE)),
            unreadCount = it.getInt(COL_UNREAD_COUNT),
            lastMessageId = it.getInt(COL_LAST_MESSAGE_ID),
            dialogId = it.getString(COL_DIALOG_ID),
            communityId = it.getString(COL_COMMUNITY_ID, null),
            lastMessageStringId = it.getString(COL_LAST_MESSAGE_STRING_ID)
        ).apply { _id = it.getInt(COL_ID) } }
    }
}
