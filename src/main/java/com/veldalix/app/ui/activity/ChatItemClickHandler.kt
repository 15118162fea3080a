/*
 * Handles taps on chat list items. A community status message with status "joined" and a community
 * id opens that community. If the id is the global community, it opens MainActivity instead and
 * closes the chat. Otherwise it starts a community lookup, whose callback only reports errors, and
 * an AsyncRequest. In that request, only the response step, OpenCommunityOnResponse, acts: it
 * opens the community screen and finishes the chat. The load-earlier item asks the activity for
 * older messages.
 */
package com.veldalix.app.ui.activity

import android.content.Intent

import com.veldalix.AppBase
import com.veldalix.app.network.AsyncRequest
import com.veldalix.app.network.NetworkFacade
import com.veldalix.app.services.v1.ResponseAllData
import com.veldalix.app.ui.adapter.ChatAdapter

class ChatItemClickHandler(val activity: ChatActivity) : (ChatAdapter.AbstractItem) -> Unit {
    override fun invoke(item: ChatAdapter.AbstractItem) {
        if (item is ChatAdapter.CommunityStatusMessageItem) {
            // Nothing happens when the message has no extra or no communityStatus, or when the
            // status is anything other than "joined".
            item.dbMessage.extra?.communityStatus?.let { status ->
                if (status == "joined" && item.dbMessage.communityId != null) {
                    // The global community is shown in the main screen rather than a community screen
                    if (item.dbMessage.communityId == AppBase.globalCommunity.globalCommunityId) {
                        activity.startActivityCompat(Intent(activity, MainActivity::class.java))
                        activity.finish()
                    } else {
                        NetworkFacade.community(item.dbMessage.communityId, false, CommunityLookupCallback(activity))
                        AsyncRequest<ResponseAllData>().onExec(CommunityDialogsRequest(item))
                                .onPreResponse(IgnoreAllDataResponse)
                                .onResponse(OpenCommunityOnResponse(activity))
                                .onError(IgnoreException)
                                .onFinish(NoOpFinish)
                                .query()
                    }
                }
            }
        } else if (item is ChatAdapter.LoadEarlierMessagesItem) {
            // The timestamp of the adapter's top message is the starting point passed to
            // loadEarlierMessages.
            activity.loadEarlierMessages(activity.chatAdapter.getTopMessageTimestamp())
        }
    }
}
