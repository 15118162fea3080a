/*
 * Finish step that does nothing, for requests that need no work once they complete.
 */
package com.veldalix.app.ui.activity

object NoOpFinish : () -> Unit {
    override fun invoke() {
    }
}
