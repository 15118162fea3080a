/*
 * Holds fixed request header names, legal page paths, status strings and login settings, most of
 * them computed once when the object is first used.
 */
package com.veldalix

import android.os.Build
import com.google.android.gms.common.api.Scope

object Constants {
    val HEADER_APP_ID = "x-skill-appid"
    val HEADER_TOKEN = "x-skill-token"

    object Legal {
        const val baseUrl = "http://legal.example"
        const val privacy = "/privacy.html"
        const val tc = "/tc.html"
    }

    val IS_DEBUG = false
    /**
     * Evaluated on every read; it matches the brand "generic" ignoring case.
     */
    val IS_EMULATOR get() = "generic".equals(Build.BRAND, true)
    /**
     * Derived from IS_DEBUG once at initialization, and only this object can change it.
     */
    var IS_PRODUCTION = !IS_DEBUG
        private set

    /**
     * 60 × 60 × 1000 = 3,600,000 ms, which is one hour.
     */
    val TIMEOUT_NOTIFY_UNREAD = 60L * 60L * 1000L // Time to wait between unread notifications

    // Facebook reference
    val FB_LOGIN_PERMISSIONS = listOf("email", "public_profile")
    val ADMIN_STATUS_APPROVED = "APPROVED"
    val ADMIN_STATUS_SUSPENDED = "SUSPENDED"
    val ADMIN_STATUS_BANNED = "BANNED"
    val COMMUNITY_STATUS_APPROVED = "APPROVED"
    val COMMUNITY_STATUS_BANNED = "BANNED"
    val COMMUNITY_STATUS_LEFT = "LEFT"
    val COMMUNITY_STATUS_PENDING = "PENDING"
    val COMMUNITY_STATUS_REJECTED = "REJECTED"

    // Google plus reference
    val GOOGLE_LOGIN_SCOPES = listOf("email", "profile", "https://www.googleapis.com/auth/plus.me").map { Scope(it) }
    val GOOGLE_LOGIN_SERVER_CLIENT_ID get() = "GOOGLE_SERVER_CLIENT_ID_PLACEHOLDER.apps.googleusercontent.com"

}
