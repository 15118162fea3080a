/*
 * Maps every message in the response to a DbMessage and stores the resulting list through
 * messageDAO.insertNew.
 */
package com.veldalix.app.ui.activity

import com.veldalix.app.entity.DbMessage
import com.veldalix.app.services.v1.ResponseMessages
import com.veldalix.app.storage.messageDAO

object LoadHistorySaver : (ResponseMessages) -> Unit {
    override fun invoke(response: ResponseMessages) {
        messageDAO.insertNew(response.messages.map { DbMessage(it) })
    }
}
