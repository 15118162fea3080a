package com.veldalix.app.storage

import com.veldalix.app.entity.DbMessage
import vc.rux.kotan.queryAndMap
import vc.rux.kotan.transaction

private var registeredMessageDAO: ChatMessageDAOImpl? = null

/**
 * The instance built when the database is first opened (see Database).
 */
val messageDAO: ChatMessageDAOImpl
    get() {
        Database
        return registeredMessageDAO!!
    }

/**
 * Rows are keyed by the message id: storing a message again updates its row and keeps its _id.
 */
class ChatMessageDAOImpl : SyncableRemoteDAO<DbMessage>(
    name = DbMessage.TABLE_NAME,
    pKey = DbMessage.COL_MESSAGE_ID,
    mapper = DbMessage.MAPPER
) {
    init {
        registeredMessageDAO = this
    }

    fun insertNew(message: DbMessage) {
        insertNew(listOf(message))
    }

    /**
     * All rows are written in one transaction.
     */
    fun insertNew(messages: List<DbMessage>) {
        measureTime("insertNew") {
            writableDb.transaction { db ->
                messages.forEach { updateOrInsert(db, it, DbMessage.COL_MESSAGE_ID, it.messageId) }
            }
        }
    }

    /**
     * By the local _id; ids without a row are skipped.
     */
    fun getByIds(ids: List<Int>): List<DbMessage> = measureTime("getByIds") {
        getByStringIds(ids.map { it.toString() }, DbMessage.COL_ID, mapper)
    }

    fun getByMessageIds(messageIds: List<String>): List<DbMessage> = findByRemoteIds(messageIds)

    fun getOneById(messageId: String): DbMessage? = findByRemoteId(messageId)

    /**
     * The conversation with the companion, oldest message first.
     */
    fun list(companionId: String): List<DbMessage> = measureTime("list") {
        readableDb.queryAndMap(
            tableName,
            selection = "${DbMessage.COL_COMPANION_ID} = ?",
            selectionArgs = arrayOf(companionId),
            orderBy = "${DbMessage.COL_TIMESTAMP} ASC",
            mapper = mapper
        )
    }
}
