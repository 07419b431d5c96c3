/*
 * Stand-in for AMap location SDK 1.x's AMapLocation (com.amap.api.location), which no served
 * version has: a Location with the AMap city code, taken from the fix's extras ("citycode") when
 * the location source gives one.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    public AMapLocation(Location location) {
        super(location);
    }

    /** The city code of the fix, or "" when the source gave none. */
    public String getCityCode() {
        String cityCode = getExtras() != null ? getExtras().getString("citycode") : null;
        return cityCode != null ? cityCode : "";
    }
}
