package com.veldalix.app.storage

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.veldalix.app.entity.DbDialog
import com.veldalix.app.entity.DbDialogCommunity
import com.veldalix.app.entity.DbMessage
import vc.rux.kotan.getInt
import vc.rux.kotan.queryAndMap
import vc.rux.kotan.queryFirstAndMap
import vc.rux.kotan.transaction

private var registeredDialogDAO: ChatDialogDAOImpl? = null

/**
 * The instance built when the database is first opened (see Database).
 */
val dialogDAO: ChatDialogDAOImpl
    get() {
        Database
        return registeredDialogDAO!!
    }

/**
 * Rows are keyed by the remote dialog id. A dialog belongs to a community through a row of the
 * DialogCommunity table; global dialogs are those linked to no community.
 */
class ChatDialogDAOImpl : SyncableRemoteDAO<DbDialog>(
    name = DbDialog.TABLE_NAME,
    pKey = DbDialog.COL_DIALOG_ID,
    mapper = DbDialog.MAPPER
) {
    init {
        registeredDialogDAO = this
    }

    private val linkedIds =
        "SELECT ${DbDialogCommunity.COL_DIALOG_ID} FROM ${DbDialogCommunity.TABLE_NAME}"
    private val communityLinkedIds = "$linkedIds WHERE ${DbDialogCommunity.COL_COMMUNITY_ID} = ?"
    private val newestFirst = "${DbDialog.COL_LAST_UPDATE} DESC"

    fun resetUnreadCount(dialogId: String) {
        measureTime("resetUnreadCount") {
            val cv = ContentValues()
            cv.put(DbDialog.COL_UNREAD_COUNT, 0)
            writableDb.update(tableName, cv, "${DbDialog.COL_DIALOG_ID} = ?", arrayOf(dialogId))
        }
    }

    /**
     * The most recently updated dialog with this companion.
     */
    fun findByCompanionId(companionId: String): DbDialog? = measureTime("findByCompanionId") {
        readableDb.queryFirstAndMap(
            tableName,
            selection = "${DbDialog.COL_COMPANION_ID} = ?",
            selectionArgs = arrayOf(companionId),
            default = null,
            orderBy = newestFirst,
            limit = "1",
            mapper = mapper
        )
    }

    /**
     * Also drops the dialog's community links.
     */
    override fun deleteById(id: String) {
        measureTime("deleteById") {
            writableDb.transaction { db ->
                db.delete(tableName, "${DbDialog.COL_DIALOG_ID} = ?", arrayOf(id))
                deleteOrphanLinks(db)
            }
        }
    }

    fun getGlobalDialogs(): List<DbDialog> = measureTime("getGlobalDialogs") {
        readableDb.queryAndMap(
            tableName,
            selection = "${DbDialog.COL_ID} NOT IN ($linkedIds)",
            orderBy = newestFirst,
            mapper = mapper
        )
    }

    fun getCommunityDialogs(communityDbId: Int): List<DbDialog> = measureTime("getCommunityDialogs") {
        readableDb.queryAndMap(
            tableName,
            selection = "${DbDialog.COL_ID} IN ($communityLinkedIds)",
            selectionArgs = arrayOf(communityDbId.toString()),
            orderBy = newestFirst,
            mapper = mapper
        )
    }

    fun deleteGlobalDialogs() {
        measureTime("deleteGlobalDialogs") {
            writableDb.delete(tableName, "${DbDialog.COL_ID} NOT IN ($linkedIds)", null)
        }
    }

    /**
     * Deletes the community's dialogs and every link to them.
     */
    fun deleteCommunityDialogs(communityDbId: Int) {
        measureTime("deleteCommunityDialogs") {
            writableDb.transaction { db ->
                db.delete(tableName, "${DbDialog.COL_ID} IN ($communityLinkedIds)", arrayOf(communityDbId.toString()))
                deleteOrphanLinks(db)
            }
        }
    }

    /**
     * Local _ids of the stored dialogs among the remote ids; unknown ids are skipped.
     */
    fun findIdsByRemoteIds(dialogIds: List<String>): Collection<Int> = measureTime("findIdsByRemoteIds") {
        getByStringIds(dialogIds, DbDialog.COL_DIALOG_ID) { it.getInt(DbDialog.COL_ID) }
    }

    /**
     * Upserts the dialogs by dialog id in one transaction. A dialog whose last message is in
     * messages (keyed by message id) gets that message and its row _id as lastMessageId.
     */
    fun update(messages: Map<String, DbMessage>, dialogs: List<DbDialog>) {
        measureTime("update") {
            writableDb.transaction { db ->
                dialogs.forEach { dialog ->
                    messages[dialog.lastMessageStringId]?.let {
                        dialog.lastMessage = it
                        dialog.lastMessageId = it._id
                    }
                    // The dialog id column is NOT NULL, so a dialog without one cannot be stored.
                    val dialogId = dialog.dialogId ?: return@forEach
                    updateOrInsert(db, dialog, DbDialog.COL_DIALOG_ID, dialogId)
                }
            }
        }
    }

    private fun deleteOrphanLinks(db: SQLiteDatabase) {
        db.delete(
            DbDialogCommunity.TABLE_NAME,
            "${DbDialogCommunity.COL_DIALOG_ID} NOT IN (SELECT ${DbDialog.COL_ID} FROM $tableName)",
            null
        )
    }
}
