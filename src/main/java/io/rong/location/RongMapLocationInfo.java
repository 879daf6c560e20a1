/*
 * A mutable record filled field by field through setters. Of these fields, only latitude,
 * longitude, accuracy and time can be read back.
 */
package io.rong.location;

/** 一次定位的结果: 经纬度, 精度, 时间, 地址信息和错误码 (成功为 0) */
public class RongMapLocationInfo {
    private double lat;
    private double lon;
    private float accuracy;
    private String adcode;
    private String aoiname;
    private String city;
    private String citycode;
    private String coord;
    private String country;
    private String desc;
    private String floor;
    private String district;
    private String number;
    private String poiname;
    private String province;
    /**
     * False unless set.
     */
    private boolean offset;
    private String road;
    private String street;
    private long time;
    /**
     * Starts at 0 as an int field default, so a record never given an error code reads as a
     * success.
     */
    private int errorCode;
    private String errorInfo;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    /**
     * Pairs with setLon: both use the lon field, though the getter is named getLng.
     */
    public double getLng() {
        return lon;
    }

    /**
     * Writes the field that getLng returns.
     */
    public void setLon(double lon) {
        this.lon = lon;
    }

    /**
     * 0 until setAccuracy is called.
     */
    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void setAdcode(String adcode) {
        this.adcode = adcode;
    }

    public void setAoiname(String aoiname) {
        this.aoiname = aoiname;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCitycode(String citycode) {
        this.citycode = citycode;
    }

    public void setCoord(String coord) {
        this.coord = coord;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPoiname(String poiname) {
        this.poiname = poiname;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setOffset(boolean offset) {
        this.offset = offset;
    }

    public void setRoad(String road) {
        this.road = road;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
