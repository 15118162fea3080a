/*
 * Integer codes for message types, with an array that lists all three of them.
 */
package com.veldalix.app.services.v1

object MessageTypes {
    val all = arrayOf(TEXT, VENUE, COMMUNITY_STATUS)
    const val TEXT = 1
    const val VENUE = 2
    const val COMMUNITY_STATUS = 3
}
