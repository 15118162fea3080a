/*
 * Serializable base for push payloads that holds the shared key names "type" and "json".
 */
package com.veldalix.app.services.v1

import java.io.Serializable

abstract class PushBase : Serializable {
    companion object {
        const val FIELD_TYPE = "type"
        const val FIELD_JSON = "json"
    }
}
