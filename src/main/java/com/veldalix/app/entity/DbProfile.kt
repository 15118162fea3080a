/*
 * Maps user profiles between the server's BasicProfile, an in-memory DbProfile and rows of an
 * SQLite table with one row per userId. MAPPER reads a row, toContentValues writes one, and schema
 * gives the statements that create the table and its unique index. Excuse IDs are kept as a single
 * comma-joined string, which the excuseIds property splits and joins.
 */
package com.veldalix.app.entity

import android.content.ContentValues
import android.database.Cursor
import com.veldalix.app.services.v1.BasicProfile
import vc.rux.kotan.getInt
import vc.rux.kotan.getString

class DbProfile (
		val userId: String,

		val displayName: String = "",
		val userpic:String = "",
		val distance:Int? = null,
		val role:String? = null,

		private var excuseIdsString: String? = null
): DbEntity {

	companion object {
		const val TABLE_NAME = "Profile"

		const val COL_ID = "_id"
		const val COL_USER_ID = "userId"
		const val COL_NAME = "name"
		const val COL_USERPIC = "userpic"
		const val COL_DISTANCE = "distance"
		const val COL_ROLE = "role"
		const val COL_EXCUSE_IDS = "excuseIds"

		/**
		 * distance, excuse IDs and role may be missing or NULL in a row and then read as null. _id
		 * is set after construction.
		 */
		val MAPPER = fun Cursor.(): DbProfile = DbProfile(
				userId = getString(COL_USER_ID),
				displayName = getString(COL_NAME),
				userpic = getString(COL_USERPIC),
				distance = getInt(COL_DISTANCE, null),
				excuseIdsString = getString(COL_EXCUSE_IDS, null),
				role = getString(COL_ROLE, null)
		).also { it._id = getInt(COL_ID) }

		/**
		 * The unique index on userId rejects a second row for the same user.
		 */
		val schema: Array<String> get() {
			val cols = arrayOf(
					"$COL_ID INTEGER PRIMARY KEY AUTOINCREMENT",

					"$COL_USER_ID CHAR(24) NOT NULL",
					"$COL_NAME TEXT NOT NULL",

					"$COL_USERPIC TEXT NOT NULL",
					"$COL_DISTANCE INT DEFAULT NULL",
					"$COL_ROLE CHAR(20) DEFAULT NULL",
					"$COL_EXCUSE_IDS TEXT DEFAULT NULL"
			).joinToString(prefix = "(", postfix = ")", separator = ",\n")

			val indices = arrayOf(
					"CREATE UNIQUE INDEX `profile_userId_index` ON `$TABLE_NAME` (`$COL_USER_ID`)"
			)

			return arrayOf("CREATE TABLE IF NOT EXISTS $TABLE_NAME $cols", *indices)
		}
	}

	override var _id: Int = 0

	/**
	 * A stored NULL reads back as an empty list; "a,b" gives ["a", "b"]. An ID that contains a
	 * comma does not survive the round trip.
	 */
	var excuseIds: List<String>
		get() = excuseIdsString?.split(',') ?: listOf()
		set(value) {
			// An empty list, or a list holding only an empty string, joins to "" and is stored as
			// NULL.
			val s = value.joinToString(separator = ",")
			excuseIdsString = if (s.isEmpty()) null else s
		}

	/**
	 * The server's interests list fills excuseIds; null becomes an empty list, which is stored as
	 * NULL.
	 */
	constructor(user: BasicProfile): this(
			userId = user.id,
			displayName = user.name,
			userpic = user.userpic ?: "",
			distance = user.distance,
			role = user.role
	) {
		excuseIds = user.interests ?: listOf()
	}

	/**
	 * Neither read from nor written to the row, so it is null on every profile that MAPPER builds.
	 */
	var user: BasicProfile? = null

	/**
	 * _id is left out, so on insert the database assigns it through AUTOINCREMENT.
	 */
	override fun toContentValues():ContentValues {
		return ContentValues().also {
			it.put(COL_NAME, displayName)
			it.put(COL_USER_ID, userId)
			it.put(COL_USERPIC, userpic)
			it.put(COL_DISTANCE, distance)
			it.put(COL_ROLE, role)
			it.put(COL_EXCUSE_IDS, excuseIdsString)
		}
	}

	/**
	 * Rebuilds a profile from stored columns only. The stored userpic goes into both picture
	 * arguments, and fields with no column get "" or null.
	 */
	fun toBasicProfile(): BasicProfile = BasicProfile(
			userId,
			displayName,
			"",
			userpic,
			userpic,
			excuseIds,
			null,
			null,
			null,
			role = role
	)
}
