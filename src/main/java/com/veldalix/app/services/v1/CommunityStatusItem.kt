/*
 * The common shape of a status id and the statuses reachable from it.
 */
package com.veldalix.app.services.v1

interface CommunityStatusItem {
    val id: String;
    val canSwitchTo: Array<out CommunityStatusItem>;
}
