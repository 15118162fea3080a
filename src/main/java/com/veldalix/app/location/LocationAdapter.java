package com.veldalix.app.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * A LocationListener whose methods do nothing, so a subclass overrides only what it needs.
 */
public abstract class LocationAdapter implements LocationListener {
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
