/*
 * When the dialogs request succeeds, opens CommunityActivity for the chat activity's own community
 * property and finishes the chat. The response itself is not read, and community must be non-null
 * at that point.
 */
package com.veldalix.app.ui.activity

import com.veldalix.app.services.v1.ResponseAllData

class OpenCommunityOnResponse(val activity: ChatActivity) : (ResponseAllData) -> Unit {
    override fun invoke(response: ResponseAllData) {
        activity.apply {
            startActivityCompat(CommunityActivity.intent(this, community!!))
            finish()
        }
    }
}
