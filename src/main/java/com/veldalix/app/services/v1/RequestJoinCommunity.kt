/*
 * Request body with a single join flag, which is false unless set.
 */
package com.veldalix.app.services.v1

data class RequestJoinCommunity(val join: Boolean = false)
