/*
 * Error step that does nothing, so request failures are dropped without any report.
 */
package com.veldalix.app.ui.activity

object IgnoreException : (Exception) -> Unit {
    override fun invoke(error: Exception) {
    }
}
