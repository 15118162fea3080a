/*
 * Carries an optional push token for Android, iOS, or both.
 */
package com.veldalix.app.services.v1

data class RequestPushToken(
        val android: String? = null,
        val ios: String? = null
)
