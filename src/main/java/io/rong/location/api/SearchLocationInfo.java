/*
 * Holds one result for search callbacks.
 */
package io.rong.location.api;

/** 检索到的地址: 名称, 地址, 经纬度和 poi */
public class SearchLocationInfo {
    private String name;
    private String address;
    /**
     * Coordinates read 0.0 and poi reads null until their setters run.
     */
    private double latitude;
    private double longitude;
    private String poi;

    /**
     * Name and address are fixed here.
     */
    public SearchLocationInfo(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getPoi() {
        return poi;
    }

    public void setPoi(String poi) {
        this.poi = poi;
    }
}
