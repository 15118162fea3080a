/*
 * Callback for NetworkFacade.community that passes any error to the activity's handleException and
 * does nothing with the returned community.
 */
package com.veldalix.app.ui.activity

import com.veldalix.app.entity.DbCommunity

class CommunityLookupCallback(val activity: ChatActivity) : (Exception?, DbCommunity?) -> Unit {
    override fun invoke(error: Exception?, community: DbCommunity?) {
        error?.let { activity.handleException(it) }
        community ?: return
    }
}
