/*
 * Request body with an optional intro, which is null when none is given.
 */
package com.veldalix.app.services.v1

data class RequestIntroUpdate(val intro: String? = null)
