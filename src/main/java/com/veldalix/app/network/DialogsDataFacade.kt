/*
 * Loads one page of global dialogs from the API, passes the result to storage, then clears the
 * in-progress flag and reports any error. Observers are notified on the UI thread, and a call made
 * while a query is running does nothing.
 */
package com.veldalix.app.network

import com.veldalix.app.misc.toUiThread
import com.veldalix.app.storage.StorageManager

object DialogsDataFacade : AllDataFacadeBase() {

    override fun request(page: Int) {
        if (allDataQueryInProgress) {
            return
        }

        allDataQueryInProgress = true

        // Storage runs inside onSuccess, and the result is passed on so later continuations still
        // see it.
        val task = AsyncRequest.queryAPITask { API.instance.globalDialogs(page) }
                .onSuccess { StorageManager.afterDialogsData(it.result); it.result }
        task.continueWith {
                allDataQueryInProgress = false
                if (it.error != null) {
                    NetworkFacade.handleError("dialogsData", it.error)
                }

        }
        task.toUiThread()
        .continueWith {
            observable.notifyObservers(it.result, it.error)
        }
    }
}
