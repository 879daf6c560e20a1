/* Stand-in for the IM UI kit's utilities (not the real kit): whether location services are on. */
package io.rong.imkit.utils;

import android.content.Context;
import android.location.LocationManager;

public class RongUtils {
    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isLocationEnabled();
    }
}
