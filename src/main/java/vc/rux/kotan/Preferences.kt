/*
 * Maps Kotlin properties onto one SharedPreferences file: a subclass delegates properties to
 * StringValue, IntValue, LongValue or BooleanValue, and each read or write uses the property's
 * name as key. Renaming a property therefore changes its key, and the old stored value is no
 * longer read.
 */
package vc.rux.kotan

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Properties kept in the SharedPreferences file [name], each under its property name. */
open class Preferences(context: Context, name: String) {
	val sharedPreferences: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

	/**
	 * Holds the typed getter and putter as receiver lambdas, so one class serves all four value
	 * types.
	 */
	private inner class Value<V>(
		private val default: V,
		private val read: SharedPreferences.(String, V) -> V,
		private val write: SharedPreferences.Editor.(String, V) -> Unit
	) : ReadWriteProperty<Any, V> {
		override fun getValue(thisRef: Any, property: KProperty<*>): V = sharedPreferences.read(property.name, default)

		// Each assignment is its own edit, applied at once through the edit helper below.
		override fun setValue(thisRef: Any, property: KProperty<*>, value: V) =
			sharedPreferences.edit { it.write(property.name, value) }
	}

	/**
	 * getString is declared nullable, so a null result falls back to the default.
	 */
	protected fun StringValue(default: String): ReadWriteProperty<Any, String> =
		Value(default, { key, d -> getString(key, d) ?: d }, { key, v -> putString(key, v) })

	protected fun IntValue(default: Int): ReadWriteProperty<Any, Int> =
		Value(default, { key, d -> getInt(key, d) }, { key, v -> putInt(key, v) })

	protected fun LongValue(default: Long): ReadWriteProperty<Any, Long> =
		Value(default, { key, d -> getLong(key, d) }, { key, v -> putLong(key, v) })

	protected fun BooleanValue(default: Boolean): ReadWriteProperty<Any, Boolean> =
		Value(default, { key, d -> getBoolean(key, d) }, { key, v -> putBoolean(key, v) })
}

/** Edits and applies in one call. */
fun SharedPreferences.edit(f: (SharedPreferences.Editor) -> Unit) {
	val editor = edit()
	f(editor)
	// apply updates the in-memory values at once and writes to disk in the background, without
	// reporting failure.
	editor.apply()
}
