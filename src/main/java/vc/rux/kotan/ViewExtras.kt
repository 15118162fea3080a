package vc.rux.kotan

import android.view.MotionEvent
import android.view.View

/** Shortcut helper function to set and return the OnClickListener in one line. */
fun View.onClick(clickHandler: () -> Unit): View {
	setOnClickListener { clickHandler() }
	return this
}

/** Shortcut helper function to set and return the OnLongClickListener in one line. */
fun View.onLongClick(clickHandler: () -> Boolean): View {
	// The handler's result goes back to the framework, and true marks the long click as consumed.
	setOnLongClickListener { clickHandler() }
	return this
}

/** Shortcut helper function to set and return the OnTouchListener in one line. */
fun View.onTouchListener(touchHandler: (MotionEvent) -> Boolean): View {
	setOnTouchListener { _, motionEvent -> touchHandler(motionEvent) }
	return this
}

/** Shortcut helper function to set and return the OnGenericMotionListener in one line. */
fun View.onGenericMotionListener(motionHandler: (MotionEvent) -> Boolean): View {
	setOnGenericMotionListener { _, motionEvent -> motionHandler(motionEvent) }
	return this
}

/** Helper function to set visibility from [isVisible] and return the view in one line. */
@Suppress("BooleanMethodIsAlwaysInverted")
fun View.setVisibility(isVisible: Boolean): View {
	// false maps to GONE, not INVISIBLE, so the hidden view also stops taking layout space.
	visibility = if (isVisible) View.VISIBLE else View.GONE
	return this
}

/** Returns whether this view is visible or not as a boolean. */
fun View.isVisible() = (visibility == View.VISIBLE)

/** Assigns whether this view is visible or not as a boolean. */
fun View.setVisible(isVisible: Boolean) {
	visibility = if (isVisible) View.VISIBLE else View.GONE
}

/** @param timeout in milliseconds */
fun View.postDelayed(timeout: Number, action: View.() -> Unit): View {
	// toLong truncates any Number, so a timeout of 1.9 waits 1 ms. The action then runs with this
	// view as its receiver.
	postDelayed({ action.invoke(this) }, timeout.toLong())
	return this
}

/**
 * Finds the view with the specified [id] and casts it to the [View] type that can be automatically inferred from the use-site context.
 */
private inline fun <reified T : View> View.findView(id: Int) = findViewById<View>(id) as T

/** Whether this view is visible; false hides it with GONE. */
@get:JvmName("getVisibleProperty")
@set:JvmName("setVisibleProperty")
var View.visible: Boolean
	get() = isVisible()
	set(value) = setVisible(value)
