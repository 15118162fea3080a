package vc.rux.kotan

import android.app.Activity
import android.content.Context
import android.widget.Toast

/** Shows a [Toast] with [text] and [length]. */
fun toast(context: Context, text: CharSequence, length: Int) {
	// length is passed to Toast.makeText unchanged, so it should be Toast.LENGTH_SHORT or
	// Toast.LENGTH_LONG.
	Toast.makeText(context, text, length).show()
}

/** Shows a [Toast] with [textResourceId] for long duration. */
fun toastLong(context: Context, textResourceId: Int) {
	// The string is resolved before the toast is built, so an unknown resource id throws instead
	// of showing anything.
	toast(context, context.getString(textResourceId), Toast.LENGTH_LONG)
}

/** Shows a [Toast] with [textResourceId] for short duration. */
fun toastShort(context: Context, textResourceId: Int) {
	toast(context, context.getString(textResourceId), Toast.LENGTH_SHORT)
}

/** Shows a [Toast] with [text] for long duration. */
@Suppress("NOTHING_TO_INLINE")
inline fun Activity.toastLong(text: CharSequence) = toastLong(this, text)

/** Shows a [Toast] with [text] for short duration. */
@Suppress("NOTHING_TO_INLINE")
inline fun Activity.toastShort(text: CharSequence) = toastShort(this, text)

/** Shows a [Toast] with [textResourceId] for long duration. */
@Suppress("NOTHING_TO_INLINE")
inline fun Activity.toastLong(textResourceId: Int) = toastLong(this, textResourceId)

/** Shows a [Toast] with [textResourceId] for short duration. */
@Suppress("NOTHING_TO_INLINE")
inline fun Activity.toastShort(textResourceId: Int) = toastShort(this, textResourceId)

/** Shows a [Toast] with [text] for long duration. */
fun toastLong(context: Context, text: CharSequence) {
	// The Activity text overloads end up here because an Activity is a Context.
	toast(context, text, Toast.LENGTH_LONG)
}

/** Shows a [Toast] with [text] for short duration. */
fun toastShort(context: Context, text: CharSequence) {
	toast(context, text, Toast.LENGTH_SHORT)
}
