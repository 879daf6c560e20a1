/*
 * Stand-in for the AMap location SDK (not the real SDK; a device is not rebuilt here): the client
 * reports the fix that Android's LocationManager holds, or an error fix when it holds none.
 * AMapLocation is one fix; this stand-in knows no address for it.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    public static final int ERROR_CODE_FAILURE_LOCATION = 12;

    private final int errorCode;
    private final String errorInfo;

    AMapLocation(Location fix) {
        super(fix);
        errorCode = LOCATION_SUCCESS;
        errorInfo = "success";
    }

    AMapLocation(String errorInfo) {
        super("AMap");
        this.errorCode = ERROR_CODE_FAILURE_LOCATION;
        this.errorInfo = errorInfo;
        setTime(System.currentTimeMillis());
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    /** Android's fixes are in WGS84. */
    public String getCoordType() {
        return "WGS84";
    }

    public boolean isOffset() {
        return false;
    }

    public String getAdCode() {
        return null;
    }

    public String getAoiName() {
        return null;
    }

    public String getCity() {
        return null;
    }

    public String getCityCode() {
        return null;
    }

    public String getCountry() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public String getFloor() {
        return null;
    }

    public String getDistrict() {
        return null;
    }

    public String getStreetNum() {
        return null;
    }

    public String getPoiName() {
        return null;
    }

    public String getProvince() {
        return null;
    }

    public String getRoad() {
        return null;
    }

    public String getStreet() {
        return null;
    }
}
