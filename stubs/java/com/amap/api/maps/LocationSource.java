/*
 * Stand-in for the AMap map SDK (not the real SDK; a renderer is not rebuilt here). The build
 * makes the maps2d stand-in from these same files under com.amap.api.maps2d.
 * LocationSource feeds the my-location layer.
 */
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
