/*
 * Stand-in for the AMap search SDK (not the real SDK, which asks AMap's web service): POI
 * search and reverse geocoding over the table of places in stubs/resources/amap/places.tsv, or the
 * file that the system property amap.places names.
 * PoiItem is one place: name (title), address (snippet), category, point and its region.
 */
package com.amap.api.services.core;

public class PoiItem {
    private final String title;
    private final String snippet;
    private final String typeDes;
    private final LatLonPoint latLonPoint;
    private final String provinceName;
    private final String cityName;
    private final String adName;

    PoiItem(String[] columns) {
        title = columns[0];
        snippet = columns[1];
        typeDes = columns[2];
        latLonPoint = new LatLonPoint(Double.parseDouble(columns[3]), Double.parseDouble(columns[4]));
        provinceName = columns[5];
        cityName = columns[6];
        adName = columns[7];
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getTypeDes() {
        return typeDes;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public String getCityName() {
        return cityName;
    }

    public String getAdName() {
        return adName;
    }
}
