/*
 * Stand-in for the AMap map SDK (not the real SDK; a renderer is not rebuilt here). The build
 * makes the maps2d stand-in from these same files under com.amap.api.maps2d.
 * CameraUpdate is a change of the camera: a new target, zoom or bearing, each optional.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class CameraUpdate {
    private final LatLng target;
    private final Float zoom;
    private final Float bearing;

    CameraUpdate(LatLng target, Float zoom, Float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
    }

    CameraPosition apply(CameraPosition from) {
        return new CameraPosition(
                target != null ? target : from.target,
                zoom != null ? zoom : from.zoom,
                bearing != null ? bearing : from.bearing);
    }
}
