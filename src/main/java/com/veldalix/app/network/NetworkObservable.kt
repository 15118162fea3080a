/*
 * Holds callbacks that receive a result or an exception, and calls each of them from
 * notifyObservers. The list is changed under the instance lock, and notification copies it under
 * that lock before calling the callbacks outside it.
 */
package com.veldalix.app.network

import android.util.Log

class NetworkObservable<T> {
    @Volatile
    internal var changed = false
    internal var observers: MutableList<((T?, Exception?) -> Unit)> = ArrayList()

    val countObservers: Int
            get() = this.observers.size

    val TAG: String

    init {
        this.TAG = javaClass.simpleName
    }

    fun addObserver(f: (T?, Exception?) -> Unit) {
        synchronized(this) {
            // Matching is by equality of the function object, so a new lambda with the same body
            // counts as a separate observer.
            if (!observers.contains(f)) {
                observers.add(f)
            }
        }
        Log.i(TAG, "addObserver: currently "+countObservers+" observers registered")
    }

    protected fun clearChanged() {
        this.changed = false
        Log.i(TAG, "clearChanged: currently "+countObservers+" observers registered")
    }

    @Synchronized
    fun deleteObserver(observer: (T?, Exception?) -> Unit) {
        this.observers.remove(observer)
    }

    @Synchronized
    private fun deleteObservers() {
        this.observers.clear()
    }

    fun hasChanged(): Boolean {
        return changed
    }

    fun notifyObservers(data: T?, e: Exception? = null) {
        var arrLocal: Array<((T?, Exception?) -> Unit)>?
        setChanged()
        synchronized(this) {
            if (hasChanged()) {
                clearChanged()
                // A snapshot copy lets callbacks add or delete observers while the loop runs.
                arrLocal = observers.toTypedArray()
            } else
                arrLocal = null
        }
        arrLocal?.forEach { it(data, e) }
        Log.i(TAG, "notifyObservers: for "+countObservers+" observers ")
    }

    protected fun setChanged() {
        this.changed = true
    }
}
