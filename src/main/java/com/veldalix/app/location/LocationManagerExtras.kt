package com.veldalix.app.location

import android.location.LocationManager

/**
 * True when the GPS or the network provider is enabled.
 */
fun LocationManager.isLocationServicesEnabled(): Boolean =
        isProviderEnabled(LocationManager.GPS_PROVIDER) || isProviderEnabled(LocationManager.NETWORK_PROVIDER)
