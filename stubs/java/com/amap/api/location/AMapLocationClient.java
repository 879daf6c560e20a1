/*
 * Stand-in for the AMap location SDK (not the real SDK; a device is not rebuilt here): the client
 * reports the fix that Android's LocationManager holds, or an error fix when it holds none.
 * AMapLocationClient reports on the main thread: once, or every interval until stopped or
 * destroyed.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();

    private final Runnable report =
            new Runnable() {
                @Override
                public void run() {
                    AMapLocationListener current = listener;
                    if (current != null) {
                        current.onLocationChanged(currentFix());
                    }
                    if (!option.onceLocation) {
                        handler.postDelayed(this, option.interval);
                    }
                }
            };

    public AMapLocationClient(Context context) throws Exception {
        if (context == null) {
            throw new Exception("context is null");
        }
        this.context = context;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        handler.removeCallbacks(report);
        handler.post(report);
    }

    public void stopLocation() {
        handler.removeCallbacks(report);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    /** The newest fix of any provider, or an error fix. */
    private AMapLocation currentFix() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            for (String provider : manager.getAllProviders()) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                    newest = fix;
                }
            }
        } catch (SecurityException e) {
            return new AMapLocation("no location permission");
        }
        return newest != null ? new AMapLocation(newest) : new AMapLocation("no location fix");
    }
}
