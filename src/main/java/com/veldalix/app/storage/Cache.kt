/*
 * Keeps one value of type T in a private JSON file named after the cache, loaded with Gson on the
 * first read of data. Subclasses supply the class and default value. reload replaces data with the
 * file contents, or with the default on any failure. save writes the file and then stores the
 * value. doTransaction runs a block on the current value and then saves.
 */
package com.veldalix.app.storage

import android.content.Context
import com.veldalix.AppBase
import com.google.gson.Gson
import java.io.InputStreamReader
import java.io.OutputStreamWriter

abstract class Cache<T>(val name: String) {
    private var isInitialized = false
    private val filename = "$name.json"

    var data: T = defaultValue
        get() {
            // The lock is taken before the flag is read, so a second reader waits for the reload.
            synchronized(this) {
                if (!isInitialized) {
                    // Set before reload, so the data read at the end of reload re-enters this
                    // getter without loading again.
                    isInitialized = true
                    reload()
                }
            }
            return field
        }

    protected abstract val className: Class<T>
    protected abstract val defaultValue: T

    @Synchronized
    protected fun reload() : T {
        try {
            InputStreamReader(AppBase.instance.openFileInput(filename)).use { reader ->
                val value = Gson().fromJson(reader, className)
                        ?: throw NullPointerException("Loaded value is null")
                data = value
            }
        } catch (ex: Exception) {
            data = defaultValue
        }
        return data
    }

    @Synchronized
    fun save(newData: T? = data) {
        // A null argument stores the default in memory.
        val notNullValue = newData ?: defaultValue
        OutputStreamWriter(AppBase.instance.openFileOutput(filename, Context.MODE_PRIVATE)).use { stream ->
            Gson().toJson(newData, stream)
        }
        data = notNullValue
    }

    fun <R> doTransaction(exec: (T) -> R) {
        // The block's result is discarded; only changes made to the object itself get saved.
        exec(data)
        save()
    }

}
