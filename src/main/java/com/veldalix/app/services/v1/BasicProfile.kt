/*
 * A profile built on BaseUser, adding pictures, interests, unread count and likes; its distance
 * passes through BaseUser's rounding setter.
 */
package com.veldalix.app.services.v1

class BasicProfile(
    id: String,
    name: String,
    surname: String,
    val userpic: String?,
    val userpicLarge: String?,
    var interests: List<String>?,
    distance: Int?,
    var unreadCount: Int?,
    val facebookLikes: List<String>?,
    var intro: String? = "",
    var role: String? = null
) : BaseUser(id, name, surname, distance) {
    companion object {
        /**
         * A placeholder profile with empty id and names and all optional fields null.
         */
        val EMPTY = BasicProfile("", "", "", null, null, null, null, null, null);
    }

    val displayName: String
        get() {
            return name;
        }
}
