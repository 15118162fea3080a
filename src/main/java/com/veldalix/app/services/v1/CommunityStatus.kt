/*
 * Community membership statuses, each listing the statuses it may change to; canSwitch checks that
 * list, and toString gives the status id.
 */
package com.veldalix.app.services.v1

enum class CommunityStatus(override val id: String, override vararg val canSwitchTo: CommunityStatus)
    : CommunityStatusItem {
    LEFT("left"),
    JOINED("joined", LEFT),
    REJECTED("rejected", JOINED),
    BANNED("banned", JOINED, REJECTED),
    PENDING("pending", JOINED, REJECTED, BANNED, LEFT);

    override fun toString(): String {
        return id;
    }

    fun canSwitch(to: CommunityStatus): Boolean {
        return canSwitchTo.contains(to);
    }

    /**
     * The starting point before any status, which can move only to PENDING.
     */
    object NONE : CommunityStatusItem {
        override val id = "none";
        override val canSwitchTo: Array<out CommunityStatus> = arrayOf(CommunityStatus.PENDING);
    }
}
