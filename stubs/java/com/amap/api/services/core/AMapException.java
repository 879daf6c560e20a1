/*
 * Stand-in for the AMap search SDK (not the real SDK, which asks AMap's web service): POI
 * search and reverse geocoding over the table of places in stubs/resources/amap/places.tsv, or the
 * file that the system property amap.places names.
 */
package com.amap.api.services.core;

public class AMapException extends Exception {
    public static final int CODE_AMAP_SUCCESS = 1000;

    public AMapException(String message) {
        super(message);
    }
}
