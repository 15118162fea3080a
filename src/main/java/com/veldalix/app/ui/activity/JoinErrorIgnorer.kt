package com.veldalix.app.ui.activity

/**
 * An error callback that discards every exception, so failures are never shown.
 */
private object JoinErrorIgnorer : (Exception) -> Unit {
	override fun invoke(exception: Exception) {}
}
