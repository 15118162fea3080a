/*
 * Holds one chat message between two user ids, with optional venue and community details, and is
 * Serializable; its identity rests on id alone.
 */
package com.veldalix.app.services.v1

import java.io.Serializable
import java.util.Date

data class UserMessage(
    var id : String,
    var userId1 : String,
    var dialogId : String?,
    var userId2: String?,
    var timestamp : Date,
    var venueId : String? = null,
    var type : Int = MessageTypes.TEXT,
    var text : String? = "",
    var communityId : String? = null,
    var communityStatus : String? = null,
    var communityOrganizerId : String? = null
) : Serializable {

    /**
     * Fills empty ids, null dialog and second user, and the current time, leaving the other fields
     * at their defaults.
     */
    constructor() : this("", "", null, null, Date())

    /**
     * Compares only with userId1; userId2 is never checked.
     */
    fun isMine(myUserId: String) :Boolean {
        return myUserId.equals(userId1)
    }

    /**
     * Equality and the hash depend on id alone; every other field is ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is UserMessage) {
            return false
        }
        return this.id.equals(other.id)
    }

    override fun hashCode() = id.hashCode()

}
