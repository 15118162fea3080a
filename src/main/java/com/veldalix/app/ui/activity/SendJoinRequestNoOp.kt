/*
 * Callable that does nothing when invoked and returns Unit.
 */
package com.veldalix.app.ui.activity

object SendJoinRequestNoOp: () -> Unit {
    override fun invoke() {
    }
}
