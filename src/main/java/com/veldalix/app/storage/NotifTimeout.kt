/*
 * Limits how often each kind of notification fires. Each enum constant keeps its last notification
 * time in SharedPreferences under its own name. canNotify turns true once that constant's timeout
 * has passed.
 */
package com.veldalix.app.storage

import android.content.Context
import android.content.SharedPreferences
import com.veldalix.AppBase

enum class NotifTimeout(val timeout: Long) {
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, which is 30 minutes.
     */
    PEOPLE_AROUND(30L * 60L * 1000L),
    ;

    companion object {
        protected val prefs by lazy(LazyThreadSafetyMode.NONE) {
            AppBase.instance.getSharedPreferences("notifTimeouts", Context.MODE_PRIVATE)
        }
    }

    protected fun edit(cb: (SharedPreferences.Editor) -> Unit) {
        prefs.edit().let{editor ->
            cb(editor)
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply()
        }
    }

    /**
     * Defaults to 0 when nothing is stored, so canNotify starts out true.
     */
    var date: Long
        get() = prefs.getLong(this.name, 0L)
        set(v) {
            edit {
                it.putLong(this.name, v)
            }
        }

    fun update() {
        date = System.currentTimeMillis()
        edit {
            it.putLong(this.name, date)
        }
    }

    val canNotify: Boolean
        get() = (date + timeout) < System.currentTimeMillis()
}
