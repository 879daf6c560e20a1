/*
 * Stand-in for the AMap search SDK (not the real SDK, which asks AMap's web service): POI
 * search and reverse geocoding over the table of places in stubs/resources/amap/places.tsv, or the
 * file that the system property amap.places names.
 * GeocodeResult: forward geocoding is not asked for here.
 */
package com.amap.api.services.geocoder;

public class GeocodeResult {}
