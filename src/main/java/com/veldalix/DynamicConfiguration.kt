/*
 * Stores server-supplied bounds in the "dynamicSettings" preferences and records the day they were
 * last refreshed.
 */
package com.veldalix

import com.veldalix.app.services.v1.ResponseConfiguration
import java.util.Date
import vc.rux.kotan.Preferences

object DynamicConfiguration : Preferences(AppBase.instance, "dynamicSettings") {
    var minExcuses: Int by IntValue(1)
    var maxExcuses: Int by IntValue(10)
    var lastUpdate: String by StringValue("")

    /**
     * Null fields keep their stored values, but lastUpdate is refreshed in every case.
     */
    fun update(cfg: ResponseConfiguration) {
        cfg.minInterests?.let {
            minExcuses = it
        }
        cfg.maxInterests?.let {
            maxExcuses = it
        }
        lastUpdate = formatLastUpdate()
    }

    fun getNeedUpdate(): Boolean = lastUpdate != formatLastUpdate()

    /**
     * The deprecated Date getters give the day of the month, a zero-based month and the years
     * since 1900, so getNeedUpdate becomes true once the local day changes.
     */
    private fun formatLastUpdate(d: Date = Date()): String = "${d.date}/${d.month}/${d.year}"

    override fun toString(): String {
        return "DynamicConfiguration: minExcuses: $minExcuses, maxExcuses: $maxExcuses, lastUpdate: $lastUpdate"
    }
}
