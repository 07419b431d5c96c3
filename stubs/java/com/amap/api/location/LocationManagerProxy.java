/*
 * Stand-in for AMap location SDK 1.x's LocationManagerProxy (com.amap.api.location), which no
 * served version has. AMap's own positioning is a cloud service; this plain stand-in answers from
 * the device's location setting instead: the Android LocationManager's provider ("lbs" is the
 * network provider), its last known fix at once and then its updates, each as an AMapLocation.
 * Without the provider or the permission, no fix comes.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {

    private static final String TAG = "LocationManagerProxy";

    private final LocationManager locationManager;
    private final Map<AMapLocationListener, LocationListener> listeners =
            new HashMap<AMapLocationListener, LocationListener>();

    private LocationManagerProxy(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context.getApplicationContext() != null
                ? context.getApplicationContext() : context);
    }

    public void requestLocationUpdates(String provider, long minTime, float minDistance,
                                       final AMapLocationListener listener) {
        String androidProvider = "lbs".equals(provider)
                ? LocationManager.NETWORK_PROVIDER : provider;
        LocationListener forward = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(new AMapLocation(location));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                listener.onStatusChanged(provider, status, extras);
            }

            @Override
            public void onProviderEnabled(String provider) {
                listener.onProviderEnabled(provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                listener.onProviderDisabled(provider);
            }
        };
        removeUpdates(listener);
        try {
            locationManager.requestLocationUpdates(androidProvider, minTime, minDistance, forward,
                    Looper.getMainLooper());
            listeners.put(listener, forward);
            Location last = locationManager.getLastKnownLocation(androidProvider);
            if (last != null) {
                listener.onLocationChanged(new AMapLocation(last));
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "no location from " + androidProvider + ": " + e.getMessage());
        }
    }

    public void removeUpdates(AMapLocationListener listener) {
        LocationListener forward = listeners.remove(listener);
        if (forward != null) {
            locationManager.removeUpdates(forward);
        }
    }

    /** Stops every update this proxy asked for. */
    public void destory() {
        for (LocationListener forward : listeners.values()) {
            locationManager.removeUpdates(forward);
        }
        listeners.clear();
    }
}
