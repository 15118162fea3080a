/*
 * Wraps a join request for one community id as a no-argument call. A new API object is built on
 * each call.
 */
package com.veldalix.app.ui.activity

import com.veldalix.app.network.API
import com.veldalix.app.services.v1.Response
import com.veldalix.app.services.v1.ResponseCommunityJoin

private class CommunityJoinRequest(
	private val communityId: String
) : () -> Response<ResponseCommunityJoin> {
	override fun invoke() = API().communityJoinGlobal(communityId)
}
