/*
 * Converts each message in a response to DbMessage and stores the list through insertNew, the same
 * steps as EarlierMessagesSaver.
 */
package com.veldalix.app.ui.activity

import com.veldalix.app.entity.DbMessage
import com.veldalix.app.services.v1.ResponseMessages
import com.veldalix.app.storage.messageDAO

private object HistoryMessagesSaver : (ResponseMessages) -> Unit {
	override fun invoke(response: ResponseMessages) {
		messageDAO.insertNew(response.messages.map { DbMessage(it) })
	}
}
