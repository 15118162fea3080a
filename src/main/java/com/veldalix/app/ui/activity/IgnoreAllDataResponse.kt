/*
 * Pre-response step that does nothing, leaving all handling of ResponseAllData to the onResponse
 * step.
 */
package com.veldalix.app.ui.activity

import com.veldalix.app.services.v1.ResponseAllData

object IgnoreAllDataResponse : (ResponseAllData) -> Unit {
    override fun invoke(response: ResponseAllData) {
    }
}
