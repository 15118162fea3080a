/*
 * Converts each fetched message into a DbMessage and passes the whole list to messageDAO.insertNew
 * in a single call.
 */
package com.veldalix.app.ui.activity

import com.veldalix.app.entity.DbMessage
import com.veldalix.app.services.v1.ResponseMessages
import com.veldalix.app.storage.messageDAO

object LoadEarlierMessagesSaver : (ResponseMessages) -> Unit {
    override fun invoke(response: ResponseMessages) {
        messageDAO.insertNew(response.messages.map { DbMessage(it) })
    }
}
