/*
 * Routes taps on chat items by type. Venue messages open the venue and log analytics.
 * Joined-community status messages switch to MainActivity once membership is confirmed. The
 * load-earlier item asks for older messages. Any other item type does nothing.
 */
package com.veldalix.app.ui.activity

import android.content.Intent
import com.veldalix.AppBase
import com.veldalix.Constants
import com.veldalix.app.misc.AnalyticsTracker
import com.veldalix.app.network.API
import com.veldalix.app.network.AsyncRequest
import com.veldalix.app.network.NetworkFacade
import com.veldalix.app.services.v1.ResponseUserVerification
import com.veldalix.app.ui.adapter.UserVerificationAdapter.AbstractItem
import com.veldalix.app.ui.adapter.UserVerificationAdapter.CommunityStatusMessageItem
import com.veldalix.app.ui.adapter.UserVerificationAdapter.LoadEarlierMessagesItem
import com.veldalix.app.ui.adapter.UserVerificationAdapter.VenueMessageItem

class ItemClickHandler(
		private val activity: UserVerificationActivity
) : (AbstractItem) -> Unit {
	override fun invoke(item: AbstractItem) {

		when (item) {
			is VenueMessageItem -> {
				// A null venue id is passed on as an empty string instead of skipping the call.
				activity.showVenue(item.dbMessage.venueId.orEmpty())

				AnalyticsTracker.sendEvent("Chat - open venue",
						"venueId", item.dbMessage.venueId.orEmpty(),
						"text", item.dbMessage.text.orEmpty())
			}
			is CommunityStatusMessageItem -> {
				val extra = item.dbMessage.extra

				// Only "joined" statuses that carry a community id go on. Any other status, a null
				// extra or a null id does nothing.
				if (extra?.communityStatus == "joined" && item.dbMessage.communityId != null) {
					// For the global community, user verification is checked again. Errors are
					// dropped, and only a case-insensitive approved status leaves this screen.
					if (item.dbMessage.communityId == AppBase.globalCommunity.globalCommunityId) {
						AsyncRequest<ResponseUserVerification>().onExec {
							API().userVerification()
						}.onError { _ ->
							// do nothing
						}.onResponse {
							if (it.communityStatus.equals(Constants.COMMUNITY_STATUS_APPROVED, true)) {
								activity.startActivityCompat(Intent(activity, MainActivity::class.java))
								activity.finish()
							}
						}.query()
					} else {
						// A non-null community opens MainActivity even when an error was also
						// reported and handled.
						NetworkFacade.community(item.dbMessage.communityId, false) { error, community ->
							if (error != null) {
								activity.handleException(error)
							}

							if (community != null) {
								activity.startActivityCompat(Intent(activity, MainActivity::class.java))
								activity.finish()
							}
						}
					}
				}
			}

			is LoadEarlierMessagesItem -> {
				val timestamp = activity.userVerificationChatAdapter.getTopMessageTimestamp()
				activity.loadEarlierMessages(timestamp)
			}
		}
	}
}
