/*
 * Fetches one page of a community's dialogs and saves it through StorageManager on the background
 * thread. It then notifies observers with the data, or with null and the exception on failure. One
 * facade per community id is reused through a weakly keyed cache.
 */
package com.veldalix.app.network

import com.veldalix.app.services.v1.ResponseAllData
import com.veldalix.app.storage.StorageManager
import java.util.WeakHashMap

class CommunityDialogsFacade(val communityId: String) : AllDataFacadeBase() {
    companion object {
        val cache = WeakHashMap<String, CommunityDialogsFacade>(3)

        fun factory(communityId: String): CommunityDialogsFacade {
            var result = cache[communityId]
            if (result == null) {
                result = CommunityDialogsFacade(communityId)
                cache[communityId] = result
            }
            return result
        }
    }

    public override fun request(page: Int) {
        // While a request is in flight, later calls return silently whatever page they ask for;
        // onFinish clears the flag.
        if (allDataQueryInProgress)
            return

        allDataQueryInProgress = true

        AsyncRequest<ResponseAllData>()
                .onExec { API.instance.communityDialogsData(communityId, page) }
                .onPreResponse { StorageManager.afterDialogsData(it, communityId) }
                .onResponse { observable.notifyObservers(it) }
                .onError {
                    NetworkFacade.handleError("communityDialogsData", it)
                    observable.notifyObservers(null, it)
                }
                .onFinish { allDataQueryInProgress = false }
                .query()
    }
}
