/*
 * Stand-in for AMap location SDK 1.x's AMapLocationListener (com.amap.api.location), which no
 * served version has: a LocationListener that also takes AMapLocation fixes.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

    void onLocationChanged(AMapLocation location);
}
