/*
 * Declares a callback that receives the observable, a result and an exception.
 */
package com.veldalix.app.network

interface NetworkObserver<T> {
    fun update(observable: NetworkObservable<T>, result: T?, exception: Exception?)
}
