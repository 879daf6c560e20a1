/*
 * Stand-in for the AMap map SDK (not the real SDK; a renderer is not rebuilt here). The build
 * makes the maps2d stand-in from these same files under com.amap.api.maps2d.
 * BitmapDescriptor is an icon; nothing is drawn here.
 */
package com.amap.api.maps.model;

public class BitmapDescriptor {
    BitmapDescriptor() {}
}
