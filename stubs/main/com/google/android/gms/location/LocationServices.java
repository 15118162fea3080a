// Stand-in for Google Play services' LocationServices: the fused location answers from Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    private LocationServices() {
    }

    public static final Api<Void> API = new Api<>();

    public static final FusedLocationProviderApi FusedLocationApi =
            client -> FusedLocationProviderClient.lastKnownLocation(client.getContext());

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
