/*
 * Maps chat messages between the server's UserMessage, an in-memory DbMessage and rows of an
 * SQLite table. Rows come in through MAPPER, which reads one cursor row, and go out through
 * toContentValues. The schema getter returns the statements that create the table and its indices.
 * Extra data is stored as JSON in one column and parsed lazily through the extra delegate, while
 * ordering puts newer messages first.
 */
package com.veldalix.app.entity

import android.content.ContentValues
import android.database.Cursor
import com.veldalix.app.services.v1.MessageTypes
import com.veldalix.app.services.v1.UserMessage
import com.veldalix.app.storage.MyProfile
import java.io.Serializable
import java.util.Date
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import vc.rux.kotan.getInt
import vc.rux.kotan.getLong
import vc.rux.kotan.getShort
import vc.rux.kotan.getString

class DbMessage(
		val messageId: String,
		val companionId: String,
		val outgoing: Boolean,
		val timestamp: Date,

		val text: String = "",
		val type: Int = MessageTypes.TEXT,
		val status: Short = 0,

		val venueId: String? = null,
		val communityId: String? = null,
		val dialogId: String? = null,

		private val extraData: String? = null
) : DbEntity, Comparable<DbMessage> {
	companion object {
		const val TABLE_NAME = "ChatMessage"

		const val COL_ID = "_id"
		const val COL_MESSAGE_ID = "messageId"
		const val COL_COMPANION_ID = "companionId"
		const val COL_OUTGOING = "isOutgoing"
		const val COL_TIMESTAMP = "timestamp"

		const val COL_TEXT = "text"
		const val COL_TYPE = "type"
		const val COL_STATUS = "status"

		const val COL_VENUE_ID = "venueId"
		const val COL_COMMUNITY_ID = "communityId"
		const val COL_DIALOG_ID = "dialogId"

		const val COL_EXTRA_META = "extraMeta"
		const val COL_EXTRA_INT = "extraInt"
		const val COL_EXTRA_TEXT = "extraString"

		/**
		 * Only these columns are listed; MAPPER also reads the venue, community and dialog
		 * columns, falling back to null for any that are absent.
		 */
		val COL_ALL = arrayOf(
				COL_ID,
				COL_MESSAGE_ID,
				COL_COMPANION_ID,
				COL_OUTGOING,
				COL_TIMESTAMP,
				COL_TEXT,
				COL_TYPE,
				COL_STATUS,
				COL_EXTRA_META
		)

		/**
		 * Runs with a Cursor as receiver, so it can be passed as a row mapper. The outgoing flag
		 * was written as a Boolean, which SQLite keeps as 1 or 0, so it is compared with 1 when
		 * read back. _id is copied in after construction because it is not a constructor
		 * parameter.
		 */
		val MAPPER = fun Cursor.(): DbMessage = DbMessage(
				messageId = getString(COL_MESSAGE_ID),
				companionId = getString(COL_COMPANION_ID),
				outgoing = getInt(COL_OUTGOING) == 1,
				timestamp = Date(getLong(COL_TIMESTAMP)),
				text = getString(COL_TEXT),
				type = getShort(COL_TYPE).toInt(),
				status = getShort(COL_STATUS),
				extraData = getString(COL_EXTRA_META, null),
				venueId = getString(COL_VENUE_ID, null),
				dialogId = getString(COL_DIALOG_ID, null),
				communityId = getString(COL_COMMUNITY_ID, null)
		).also { it._id = getInt(COL_ID) }

		/**
		 * Builds the statements on each access. The first element creates the table and the rest
		 * create the indices, so the caller must run them in order.
		 */
		val schema: Array<String> get() {
			val cols = arrayOf(
					"$COL_ID INTEGER NOT NULL",

					"$COL_MESSAGE_ID CHAR(24) NOT NULL UNIQUE",
					"$COL_COMPANION_ID CHAR(24) NOT NULL",
					"$COL_OUTGOING BOOLEAN NOT NULL",

					"$COL_TYPE SHORT NOT NULL",
					"$COL_STATUS SHORT NOT NULL",
					"$COL_TEXT TEXT NOT NULL",
					"$COL_TIMESTAMP LONG NOT NULL",

					"$COL_VENUE_ID STRING DEFAULT NULL",
					"$COL_COMMUNITY_ID STRING DEFAULT NULL",
					"$COL_DIALOG_ID STRING DEFAULT NULL",

					"$COL_EXTRA_META TEXT DEFAULT NULL",
					"$COL_EXTRA_INT INT DEFAULT NULL",
					"$COL_EXTRA_TEXT TEXT DEFAULT NULL",

					"PRIMARY KEY ($COL_ID DESC)"
			).joinToString(prefix = "(", postfix = ")", separator = ",\n")

			val indices = arrayOf(
					"CREATE INDEX `msg_timestamp_index` ON `$TABLE_NAME` (`$COL_TIMESTAMP` DESC)",
					"CREATE INDEX `msg_companionId_index` ON `$TABLE_NAME` (`$COL_COMPANION_ID`)",
					"CREATE INDEX `msg_dialogId_index` ON `$TABLE_NAME` (`$COL_DIALOG_ID`)"
			)

			// Spreading indices gives, for example, four elements: the CREATE TABLE followed by
			// the three CREATE INDEX statements.
			return arrayOf("CREATE TABLE IF NOT EXISTS $TABLE_NAME $cols", *indices)
		}
	}

	override var _id: Int = 0

	val hasText: Boolean get() = text.isNotEmpty()
	val hasVenue: Boolean get() = !venueId.isNullOrEmpty()

	/**
	 * Holds the message fields that have no column of their own. It is kept as JSON in the
	 * extraMeta column.
	 */
	class Extra(msg: UserMessage) : Serializable {
		val communityStatus: String? = msg.communityStatus

		fun isEmpty(): Boolean = communityStatus.isNullOrEmpty()
		// Returns null when there is nothing to keep, so the column stays NULL instead of holding
		// an empty object.
		fun toOptionalJSON(): String? {
			return if (isEmpty()) null else gson.get().toJson(this)
		}

		companion object {
			/**
			 * Treats null, empty or whitespace-only input as no extra data.
			 */
			fun fromRawJSON(rawJSON: String?):Extra? = if (rawJSON.isNullOrBlank()) null else gson.get().fromJson(rawJSON, Extra::class.java)
		}
	}

	// Parsed from extraData on first access, unless set explicitly before
	var extra: Extra? by object : ReadWriteProperty<DbMessage, Extra?>, Serializable {
		// Only a non-null result is cached. When extraData is null, or after extra is set to null,
		// each read parses extraData again.
		private var evaluatedExtra : Extra? = null

		override fun getValue(thisRef: DbMessage, property: KProperty<*>): Extra? {
			if (evaluatedExtra == null) {
				evaluatedExtra = Extra.fromRawJSON(extraData)
			}

			return evaluatedExtra
		}

		override fun setValue(thisRef: DbMessage, property: KProperty<*>, value: Extra?) {
			evaluatedExtra = value
		}
	}

	/**
	 * A null userId2 is passed as an empty string. The message counts as outgoing when userId1
	 * differs from the computed companion ID.
	 */
	constructor(msg: UserMessage) : this(
			messageId = msg.id,
			companionId = MyProfile.getCompanion(msg.userId1, msg.userId2 ?: ""),
			outgoing = msg.userId1 != MyProfile.getCompanion(msg.userId1, msg.userId2 ?: ""),
			timestamp = msg.timestamp,
			text = msg.text ?: "",
			type = msg.type,
			venueId = msg.venueId,
			communityId = msg.communityId,
			dialogId = msg.dialogId
	) {
		// Setting the delegate here means extraData, which is null for this constructor, is never
		// parsed.
		extra = Extra(msg)
	}

	/**
	 * Compares in reverse, so newer messages sort first. With this at 100 ms and other at 200 ms,
	 * the call returns a positive value and this sorts after other.
	 */
	override fun compareTo(other: DbMessage) = other.timestamp.compareTo(this.timestamp)

	/**
	 * Neither _id nor status-independent defaults are derived here; every constructor value except
	 * _id is written as it stands.
	 */
	override fun toContentValues() = ContentValues().also {
		it.put(COL_MESSAGE_ID, messageId)
		it.put(COL_COMPANION_ID, companionId)
		it.put(COL_OUTGOING, outgoing)
		it.put(COL_TIMESTAMP, timestamp.time)

		it.put(COL_TEXT, text)
		it.put(COL_TYPE, type)
		it.put(COL_STATUS, status)

		it.put(COL_VENUE_ID, venueId)
		it.put(COL_COMMUNITY_ID, communityId)
		it.put(COL_DIALOG_ID, dialogId)

		// Goes through the delegate, so a row read from the cursor re-serialises its parsed
		// extraData.
		it.put(COL_EXTRA_META, extra?.toOptionalJSON())
	}

	/**
	 * Matching nonzero _id values decide first. When either _id is 0, or both are set but differ,
	 * equality falls back to messageId. A row's _id and messageId go together, so the hash is the
	 * messageId's.
	 */
	override fun equals(other: Any?) = when {
		other == null || other !is DbMessage -> false
		_id != 0 && other._id != 0 && _id == other._id -> true
		messageId == other.messageId -> true
		else -> false
	}

	override fun hashCode() = messageId.hashCode()
}
