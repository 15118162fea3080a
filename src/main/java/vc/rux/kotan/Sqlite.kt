/*
 * Thin SQLite helpers: a transaction wrapper, a query call without grouping, and cursor readers
 * that close the cursor or look columns up by name.
 */
package vc.rux.kotan

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/** Runs [f] in a transaction that is committed when it returns and rolled back when it throws. */
fun <T> SQLiteDatabase.transaction(f: (SQLiteDatabase) -> T): T {
	// Called before try, so if it throws, endTransaction is not reached for a transaction that
	// never began.
	beginTransaction()
	try {
		val result = f(this)
		// Reached only when f returns; if f throws, endTransaction runs without this mark and the
		// work is rolled back.
		setTransactionSuccessful()
		return result
	} finally {
		endTransaction()
	}
}

/**
 * GROUP BY and HAVING are always passed as null.
 */
fun SQLiteDatabase.queryCursor(
	table: String,
	columns: Array<String>? = null,
	selection: String? = null,
	selectionArgs: Array<String>? = null,
	orderBy: String? = null,
	limit: String? = null
): Cursor = query(table, columns, selection, selectionArgs, null, null, orderBy, limit)

/**
 * use closes the cursor even on error; an empty result returns default.
 */
fun Cursor.mapFirstIntAndClose(default: Int): Int = use { if (it.moveToFirst()) it.getInt(0) else default }

/**
 * The list is sized from the row count; mapper must read the current row without moving the
 * cursor.
 */
fun <T> SQLiteDatabase.queryAndMap(
	table: String,
	selection: String? = null,
	selectionArgs: Array<String>? = null,
	orderBy: String? = null,
	limit: String? = null,
	mapper: (Cursor) -> T
): List<T> = queryCursor(table, null, selection, selectionArgs, orderBy, limit).use { cursor ->
	val result = ArrayList<T>(cursor.count)
	// The cursor starts before the first row, so moveToNext visits each row once.
	while (cursor.moveToNext()) result += mapper(cursor)
	result
}

/**
 * Only the first row is mapped; an empty result gives default, null unless given.
 */
fun <T> SQLiteDatabase.queryFirstAndMap(
	table: String,
	selection: String? = null,
	selectionArgs: Array<String>? = null,
	default: T? = null,
	orderBy: String? = null,
	limit: String? = null,
	mapper: (Cursor) -> T
): T? = queryCursor(table, null, selection, selectionArgs, orderBy, limit).use { cursor ->
	if (cursor.moveToFirst()) mapper(cursor) else default
}

/**
 * Throws IllegalArgumentException when the column is missing.
 */
fun Cursor.getString(column: String): String = getString(getColumnIndexOrThrow(column))

/**
 * getColumnIndex gives -1 for a missing column, so an absent column and a NULL value both return
 * default.
 */
fun Cursor.getString(column: String, default: String?): String? =
	getColumnIndex(column).let { if (it < 0 || isNull(it)) default else getString(it) }

fun Cursor.getInt(column: String): Int = getInt(getColumnIndexOrThrow(column))

fun Cursor.getInt(column: String, default: Int?): Int? =
	getColumnIndex(column).let { if (it < 0 || isNull(it)) default else getInt(it) }

fun Cursor.getLong(column: String): Long = getLong(getColumnIndexOrThrow(column))

fun Cursor.getShort(column: String): Short = getShort(getColumnIndexOrThrow(column))
