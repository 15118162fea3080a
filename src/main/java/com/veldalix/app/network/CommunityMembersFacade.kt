/*
 * Loads one page of a community's members and stores it through
 * StorageManager.afterGlobalMembersData off the main thread. It then passes the data, or null with
 * the error, to observers.
 */
package com.veldalix.app.network

import com.veldalix.app.services.v1.ResponseAllData
import com.veldalix.app.storage.StorageManager
import java.util.WeakHashMap

class CommunityMembersFacade(val communityId: String): AllDataFacadeBase() {
    companion object {
        /**
         * Weak keys let an entry be dropped once its id string is no longer strongly referenced
         * elsewhere, so factory may then build a new facade.
         */
        val cache = WeakHashMap<String, CommunityMembersFacade>(3)
        fun factory(communityId: String): CommunityMembersFacade {
            var result = cache[communityId]
            if (result == null) {
                result = CommunityMembersFacade(communityId)
                cache[communityId] = result
            }
            return result
        }
    }

    public override fun request(page: Int) {
        // Calls made while a load runs are dropped rather than queued.
        if (allDataQueryInProgress)
            return

        allDataQueryInProgress = true
        AsyncRequest<ResponseAllData>()
                .onExec { API.instance.communityMembersData(communityId, page) }
                .onPreResponse { StorageManager.afterGlobalMembersData(it, communityId) }
                .onResponse { observable.notifyObservers(it) }
                .onError {
                    NetworkFacade.handleError("communityMembersData", it)
                    observable.notifyObservers(null, it)
                }
                .onFinish { allDataQueryInProgress = false }
                .query()
    }
}
