/*
 * Stand-in for the AMap location SDK (not the real SDK; a device is not rebuilt here): the client
 * reports the fix that Android's LocationManager holds, or an error fix when it holds none.
 */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
