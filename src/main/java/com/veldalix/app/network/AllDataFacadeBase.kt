package com.veldalix.app.network

import android.content.Context
import android.location.LocationManager
import com.veldalix.AppBase
import com.veldalix.app.services.v1.ResponseAllData

/**
 * A paged source of people or dialogs: request(page) loads a page and hands it to observable's
 * observers.
 */
abstract class AllDataFacadeBase {
    val TAG: String = javaClass.simpleName

    val observable = NetworkObservable<ResponseAllData>()

    /**
     * Set while a page is loading; subclasses drop requests made meanwhile.
     */
    @Volatile var allDataQueryInProgress = false

    val locService: LocationManager
        get() = AppBase.instance.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    abstract fun request(page: Int)
}
