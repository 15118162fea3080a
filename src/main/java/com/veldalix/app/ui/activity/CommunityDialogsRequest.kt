/*
 * Fetches the community dialogs data for a clicked community status message, as the exec step of
 * the AsyncRequest built in ChatItemClickHandler.
 */
package com.veldalix.app.ui.activity

import com.veldalix.app.network.API
import com.veldalix.app.services.v1.Response
import com.veldalix.app.services.v1.ResponseAllData
import com.veldalix.app.ui.adapter.ChatAdapter

class CommunityDialogsRequest(val item: ChatAdapter.AbstractItem) : () -> Response<ResponseAllData> {
    override fun invoke(): Response<ResponseAllData> {
        // The cast and the !! hold because the handler only builds this request for a
        // CommunityStatusMessageItem with a non-null communityId.
        return API.instance.communityDialogsData((item as ChatAdapter.CommunityStatusMessageItem).dbMessage.communityId!!)
    }
}
