/*
 * Connects a chat location feature to the AMap 3D SDK by hosting a MapView whose lifecycle the
 * activity callbacks forward, set up in preview, location-picking or real-time sharing mode. In
 * location mode each settled pan or zoom reverse-geocodes the map centre and bounces a centre pin,
 * and the address goes to refreshSelectedLocation; locateToCoordinates mutes this for programmatic
 * moves. Device fixes come from an AMapLocationClient rebuilt on every update request, either once
 * or repeatedly, and are converted to RongMapLocationInfo, which also records the coordinate type.
 * Real-time sharing keeps a map from user id to UserTarget, each holding a clickable avatar view
 * and a map marker whose icon Glide refreshes. onActivityCreate must run first because most
 * methods rely on the map, view and activity it stores; onActivityDestroy clears them.
 */
package io.rong.location.amap;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import io.rong.common.rlog.RLog;
import io.rong.imkit.R;
import io.rong.imkit.userinfo.RongUserInfoManager;
import io.rong.imkit.utils.PermissionCheckUtil;
import io.rong.imkit.utils.RongUtils;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.location.RealTimeLocationType;
import io.rong.imlib.location.message.LocationMessage;
import io.rong.imlib.model.UserInfo;
import io.rong.location.RongMapLocationInfo;
import io.rong.location.api.LocationAdapter;
import io.rong.location.api.LocationSDKManager;
import io.rong.location.api.MapNearbyInfo;
import io.rong.location.api.MapViewType;
import io.rong.location.api.SearchLocationInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The adapter registers itself as the map's LocationSource, camera listener and geocode listener,
 * so the SDK callbacks below all land on this one object and share its fields.
 */
public class AMap3DAdapter extends LocationAdapter<MapView>
        implements LocationSource,
                AMap.OnCameraChangeListener,
                GeocodeSearch.OnGeocodeSearchListener {
    private static final String TAG = "AMap3DAdapter";
    private MapView mMapview;
    /**
     * Given by AMap in activate; onMyLocationChange pushes fixes into it so the my-location layer
     * draws. Null until activate and again after destroy.
     */
    private OnLocationChangedListener mOnLocationChangedListener;
    /**
     * Rebuilt by createAMapLocationClient on each update request; null before the first request
     * and after stopUpdateMyLocation.
     */
    private AMapLocationClient mLocationClient = null;
    /**
     * Kept so that stopLocation can unregister exactly the listener that is attached to the
     * current client.
     */
    private AMapLocationListener mAMapLocationListener = null;
    private Activity mActivity;
    private AMap mAMap;
    /**
     * Centre pin from addLocatedMarker. It is placed by screen pixels rather than by coordinates,
     * so it stays at the view centre while the map pans beneath it.
     */
    private Marker mMarker;
    /**
     * Built only in Location mode; onCameraChangeFinish uses it and does nothing when it is null.
     */
    private GeocodeSearch mGeocodeSearch;
    /**
     * Icon of the centre pin, stored so the bounce animation can set it again when it ends.
     */
    private BitmapDescriptor mBitmapDescriptor;
    /**
     * Built lazily on the first bounce and restarted on later ones, so the pixel range it captured
     * from the view height is reused.
     */
    private ValueAnimator animator;
    private MapViewType mMapViewType;
    /**
     * Overwritten by aMapInfoToRongLocationInfo on every converted fix; starts as GCJ02 so
     * getCoordType has an answer before any fix arrives.
     */
    private RealTimeLocationType mRealTimeLocationType = RealTimeLocationType.GCJ02;
    /**
     * Shared by the settings launch in checkMapPermission and the check in onActivityResult, which
     * must agree for setup to resume.
     */
    private static final int REQUEST_OPEN_LOCATION_SERVICE = 0x32;

    @Override
    public void onActivityCreate(MapViewType mapViewType, Activity activity, Bundle savedInstanceState) {
        this.mMapViewType = mapViewType;
        // The view is built on the application context; the activity itself is kept only in
        // mActivity.
        this.mMapview = new MapView(activity.getApplicationContext());
        // The saved state reaches the view before initMap asks it for its AMap.
        this.mMapview.onCreate(savedInstanceState);
        // Stored before initMap because real-time setup shows dialogs and starts activities
        // through it.
        this.mActivity = activity;
        initMap();
    }

    /**
     * Chooses setup by mode. Real-time setup may stop at a dialog and only finish when
     * onActivityResult calls this again; a mode matching none of the three branches gets the AMap
     * but no setup.
     */
    private void initMap() {
        mAMap = mMapview.getMap();
        if (mMapViewType == MapViewType.Preview) {
            initPreviewMapView();
        } else if (mMapViewType == MapViewType.Location) {
            initLocationMapView();
        } else if (mMapViewType == MapViewType.RealTime) {
            checkMapPermission();
        }
    }

    /**
     * Real-time mode installs no location source; participant positions are drawn as markers by
     * updateParticipantMarker. The zoom to 17 is animated without a callback.
     */
    private void initRealTimeMap() {
        mAMap.getUiSettings().setMyLocationButtonEnabled(false);
        mAMap.setMapType(AMap.MAP_TYPE_NORMAL);
        CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo(17);
        mAMap.animateCamera(cameraUpdate, null);
    }

    @Override
    public void onActivityResult(
            MapViewType mapViewType, Activity activity, int requestCode, int resultCode, Intent data) {
        // The result code is ignored: returning from settings always re-runs initMap, and if
        // services are still off checkMapPermission shows its dialog again.
        if (mapViewType == MapViewType.RealTime && requestCode == REQUEST_OPEN_LOCATION_SERVICE) {
            initMap();
        }
    }

    private void checkMapPermission() {
        // With location services off the map is left unconfigured; initRealTimeMap runs only after
        // the user returns from settings and the services check passes.
        if (!RongUtils.isLocationServiceEnabled(mActivity)) {
            new AlertDialog.Builder(mActivity)
                    .setTitle(mActivity.getString(R.string.rc_location_sevice_dialog_title))
                    .setMessage(mActivity.getString(R.string.rc_location_sevice_dialog_messgae))
                    .setPositiveButton(
                            mActivity.getString(R.string.rc_location_sevice_dialog_confirm),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The location-source screen is tried first; if starting it
                                    // throws, the general settings screen is opened with the same
                                    // request code, so the return path through onActivityResult is
                                    // unchanged.
                                    try {
                                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        mActivity.startActivityForResult(
                                                intent, REQUEST_OPEN_LOCATION_SERVICE);
                                    } catch (Exception ex) {
                                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                        mActivity.startActivityForResult(
                                                intent, REQUEST_OPEN_LOCATION_SERVICE);
                                    }
                                }
                            })
                    .create()
                    .show();
        } else {
            initRealTimeMap();
            // The background-location prompt appears only on Android Q and later, where
            // ACCESS_BACKGROUND_LOCATION exists, when the resource flag is true and the permission
            // is not yet granted.
            boolean enableBackgroundLocation =
                    mActivity.getResources().getBoolean(R.bool.rc_enable_background_location_permission);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && enableBackgroundLocation
                    && !PermissionCheckUtil.checkPermissions(
                            mActivity, new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION})) {
                // Map setup already ran above, so this dialog only affects the permission. The app
                // details screen is opened with startActivity, not for a result, so returning from
                // it re-runs nothing.
                new AlertDialog.Builder(mActivity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                        .setMessage("应用在后台仍想访问您的位置信息，在设置中选择始终允许")
                        .setPositiveButton(
                                "设置",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                                        mActivity.startActivity(intent);
                                    }
                                })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Making the adapter the location source means AMap calls activate, and the listener it hands
     * over receives the fixes that onMyLocationChange builds. The camera listener is attached
     * last.
     */
    private void initLocationMapView() {
        mAMap.setLocationSource(this);
        mAMap.setMyLocationEnabled(true);
        mAMap.getUiSettings().setZoomControlsEnabled(false);

        mAMap.getUiSettings().setMyLocationButtonEnabled(false);

        mAMap.setMapType(AMap.MAP_TYPE_NORMAL);

        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(
                BitmapDescriptorFactory.fromResource(io.rong.locationKit.R.drawable.rc_location_my_locator));

        // A zero stroke width and a transparent fill leave no accuracy circle, only the locator
        // icon.
        myLocationStyle.strokeWidth(0);
        myLocationStyle.strokeColor(R.color.rc_main_theme);
        myLocationStyle.radiusFillColor(Color.TRANSPARENT);
        mAMap.setMyLocationStyle(myLocationStyle);
        // If the GeocodeSearch constructor throws, mGeocodeSearch stays null and camera moves
        // still bounce the pin but never produce an address; the error is only logged.
        try {
            mGeocodeSearch = new GeocodeSearch(mActivity.getApplicationContext());
            mGeocodeSearch.setOnGeocodeSearchListener(this);
        } catch (AMapException e) {
            RLog.e(TAG, e.getMessage());
        }
        mAMap.setOnCameraChangeListener(this);
    }

    /**
     * Preview mode attaches no listeners or location layer, so the map shows only what drawMarker
     * adds to it.
     */
    private void initPreviewMapView() {
        mAMap.setMyLocationEnabled(false);
        mAMap.getUiSettings().setTiltGesturesEnabled(false);
        mAMap.getUiSettings().setZoomControlsEnabled(false);
        mAMap.getUiSettings().setMyLocationButtonEnabled(false);
    }

    /**
     * The MapView is destroyed before references are dropped. mAMap.clear removes every marker,
     * including participant markers, and mHasAnimate is reset so a later real-time session centres
     * on the current user once more.
     */
    @Override
    public void onActivityDestroy(MapViewType mapViewType, Activity activity) {
        if (this.mMapview != null) {
            this.mMapview.onDestroy();
        }
        this.mMapview = null;
        this.mActivity = null;
        this.mOnLocationChangedListener = null;
        this.mAMapLocationListener = null;
        this.mBitmapDescriptor = null;
        this.mMarker = null;
        if (mAMap != null) {
            mAMap.clear();
        }
        this.mAMap = null;
        this.mGeocodeSearch = null;
        this.animator = null;
        this.mUserTargetMap.clear();
        this.mHasAnimate = false;
    }

    @Override
    public void onActivitySaveInstanceState(MapViewType mapViewType, Activity activity, Bundle outState) {
        if (this.mMapview != null) {
            this.mMapview.onSaveInstanceState(outState);
        }
    }

    /**
     * Keyword search limited to a city, with no category filter and the given page size and page
     * number. An empty result and a query that fails to build both reach searchSuccess with an
     * empty list, so the callback never receives an error from here.
     */
    @Override
    public void searchLocation(
            Context context,
            String keyword,
            String city,
            int pageSize,
            int pageNum,
            final LocationSDKManager.LocationSearchCallBack<SearchLocationInfo> searchCallBack) {
        PoiSearch.Query query;
        try {
            query = new PoiSearch.Query(keyword, "", city);
            query.setPageSize(pageSize);
            query.setPageNum(pageNum);
            PoiSearch poiSearch = new PoiSearch(context, query);
            poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                @Override
                public void onPoiSearched(PoiResult result, int i) {
                    if (result != null && result.getPois().size() > 0) {
                        List<PoiItem> poiItems = result.getPois();
                        List<SearchLocationInfo> pois = new ArrayList<>();
                        // Each POI's title becomes both name and poi, its snippet the second
                        // field, and its coordinates come from its LatLonPoint.
                        for (int j = 0; j < poiItems.size(); j++) {
                            PoiItem poiItem = poiItems.get(j);
                            SearchLocationInfo poiInfo =
                                    new SearchLocationInfo(poiItem.getTitle(), poiItem.getSnippet());
                            poiInfo.setLongitude(poiItem.getLatLonPoint().getLongitude());
                            poiInfo.setLatitude(poiItem.getLatLonPoint().getLatitude());
                            poiInfo.setPoi(poiItem.getTitle());
                            pois.add(poiInfo);
                        }
                        searchCallBack.searchSuccess(pois);
                    } else {
                        searchCallBack.searchSuccess(Collections.emptyList());
                    }
                }

                // Single-item lookups are never issued, so this callback is left empty.
                @Override
                public void onPoiItemSearched(PoiItem poiItem, int i) {}
            });
            // The search runs asynchronously; results arrive later in onPoiSearched above.
            poiSearch.searchPOIAsyn();
        } catch (AMapException e) {
            RLog.e(TAG, e.getMessage());
            searchCallBack.searchSuccess(Collections.emptyList());
        }
    }

    /**
     * The camera listener is detached while the camera moves, so this programmatic move does not
     * start a reverse geocode or bounce the marker. It is reattached 300 ms after the animation
     * finishes, so the final camera-finish event arrives while it is still detached, or at once
     * when a touch cancels the animation, so the user's own pan is geocoded.
     */
    @Override
    public void locateToCoordinates(double latitude, double longitude) {
        // mAMap is null before onActivityCreate and after onActivityDestroy.
        if (mAMap == null) {
            return;
        }
        final LatLng latLng = new LatLng(latitude, longitude);
        // changeLatLng moves only the target and keeps the current zoom.
        CameraUpdate cameraUpdate = CameraUpdateFactory.changeLatLng(latLng);
        mAMap.setOnCameraChangeListener(null);
        mAMap.animateCamera(
                cameraUpdate,
                new AMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        // The pin, held at the view centre by pixels, is set to the exact target
                        // coordinates once the move ends.
                        if (mMarker != null) {
                            mMarker.setPosition(latLng);
                        }
                        mMapview.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The delayed task may run after the activity is gone, so it
                                // checks that the view still exists and is on screen before
                                // touching the map.
                                if (mMapview == null || !mMapview.isAttachedToWindow()) {
                                    return;
                                }
                                mAMap.setOnCameraChangeListener(AMap3DAdapter.this);
                            }
                        }, 300);
                    }

                    @Override
                    public void onCancel() {
                        mAMap.setOnCameraChangeListener(AMap3DAdapter.this);
                    }
                });
    }

    /**
     * Nearby search with an empty keyword and a fixed list of categories joined by vertical bars,
     * no city, bounded to a 6000 m circle around the given point. Results are turned into
     * MapNearbyInfo entries in the order the SDK returns them.
     */
    @Override
    public void searchNearbyInfo(
            Activity activity,
            final String poi,
            final double latitude,
            final double longitude,
            int pageSize,
            final int pageNum,
            final LocationSDKManager.LocationSearchCallBack<MapNearbyInfo> searchCallBack) {
        try {
            PoiSearch.Query query = new PoiSearch.Query(
                    "",
                    "汽车服务|汽车销售|汽车维修|摩托车服务|餐饮服务|购物服务|生活服务|体育休闲服务|医疗保健服务|住宿服务|风景名胜|商务住宅|政府机构及社会团体|科教文化服务|交通设施服务|金融保险服务|公司企业|道路附属设施|地名地址信息|公共设施",
                    "");
            query.setPageSize(pageSize);
            query.setPageNum(pageNum);
            PoiSearch poiSearch = new PoiSearch(activity.getApplicationContext(), query);
            PoiSearch.SearchBound bound = new PoiSearch.SearchBound(new LatLonPoint(latitude, longitude), 6000);
            poiSearch.setBound(bound);
            poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                @Override
                public void onPoiSearched(PoiResult result, int i) {
                    if (result != null && result.getPois().size() > 0) {
                        List<MapNearbyInfo> pois = new ArrayList<>();
                        List<PoiItem> poiItems = result.getPois();
                        // Only the first page gets a checked entry for the given point itself,
                        // named after poi, ahead of the SDK results; with pageSize 20 and pageNum
                        // 1 the list can hold 21 entries. When the SDK returns nothing, even page
                        // 1 yields an empty list without that entry.
                        if (pageNum == 1) {
                            MapNearbyInfo poiInfo = new MapNearbyInfo();
                            poiInfo.setName(poi);
                            poiInfo.setChecked(true);
                            poiInfo.setLongitude(longitude);
                            poiInfo.setLatitude(latitude);
                            poiInfo.setPoi(poi);
                            pois.add(poiInfo);
                        }
                        for (int j = 0; j < poiItems.size(); j++) {
                            PoiItem poiItem = poiItems.get(j);
                            MapNearbyInfo poiInfo = new MapNearbyInfo(poiItem.getTitle(), poiItem.getSnippet());
                            poiInfo.setLongitude(poiItem.getLatLonPoint().getLongitude());
                            poiInfo.setLatitude(poiItem.getLatLonPoint().getLatitude());
                            poiInfo.setPoi(poiItem.getTitle());
                            pois.add(poiInfo);
                        }
                        searchCallBack.searchSuccess(pois);
                    } else {
                        searchCallBack.searchSuccess(Collections.emptyList());
                    }
                }

                @Override
                public void onPoiItemSearched(PoiItem poiItem, int i) {}
            });
            poiSearch.searchPOIAsyn();
        } catch (AMapException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a static-map image address. AMap's static map takes longitude before latitude, so
     * both the centre and the marker are written as lng,lat. The image is 408 by 240 at scale 2,
     * zoom 16, with one medium marker labelled A on the same point.
     */
    @Override
    public String getMapUrl(double lat, double lng) {
        StringBuilder mapSb = new StringBuilder();
        mapSb.append("http://restapi.amap.com/v3/staticmap")
                .append("?location=")
                .append(lng)
                .append(",")
                .append(lat)
                .append("&zoom=")
                .append(16)
                .append("&scale=2")
                .append("&size=")
                .append(408)
                .append("*")
                .append(240)
                .append("&markers=")
                .append("mid,,")
                .append("A:")
                .append(lng)
                .append(",")
                .append(lat)
                .append("&key=")
                .append("YOUR_AMAP_WEB_KEY");

        return mapSb.toString();
    }

    @Override
    public void addLocatedMarker(double latitude, double longitude, String poi) {
        // Skips when the map is gone or the activity is finishing or destroyed, so no marker is
        // added to a map that is being torn down.
        if (this.mAMap == null || mActivity == null || mActivity.isDestroyed() || mActivity.isFinishing()) return;
        // Kept in a field because the bounce animation sets this icon again when it ends.
        mBitmapDescriptor =
                BitmapDescriptorFactory.fromResource(io.rong.locationKit.R.drawable.rc_location_marker);
        MarkerOptions markerOption = new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .icon(mBitmapDescriptor);
        // Only one centre pin exists at a time; the previous marker is removed before the new one
        // is added.
        if (this.mMarker != null) {
            this.mMarker.remove();
        }
        this.mMarker = this.mAMap.addMarker(markerOption);
        // Pinning to half the view's width and height puts the pin at the view centre; the
        // coordinates given in the options are replaced by this pixel placement.
        this.mMarker.setPositionByPixels(mMapview.getWidth() / 2, mMapview.getHeight() / 2);
    }

    /**
     * Stops any running client, builds a fresh one and asks for a single high-accuracy fix with
     * address, a 30 s network timeout, Wi-Fi scanning, no cache and mock locations disabled. When
     * no activity is set and no earlier client exists, the callback gets UNKNOWN; if building
     * throws but an earlier client exists, that client is reconfigured and restarted.
     */
    @Override
    public void updateMyLocationOnce(final RongIMClient.ResultCallback<RongMapLocationInfo> callback) {

        stopLocation();
        createAMapLocationClient();

        if (mLocationClient != null) {
            mAMapLocationListener =
                    new AMapLocationListener() {
                        @Override
                        public void onLocationChanged(AMapLocation aMapLocation) {
                            // Null fixes are dropped. Failed fixes still pass through, carrying
                            // their error code and info in the converted object, so the caller has
                            // to check those.
                            if (aMapLocation == null) return;
                            RongMapLocationInfo locationInfo = aMapInfoToRongLocationInfo(aMapLocation);
                            callback.onSuccess(locationInfo);
                            // Unlike the looping variant, the one-shot fix also feeds the map's
                            // my-location layer and recentres the camera.
                            onMyLocationChange(locationInfo);
                        }
                    };
            mLocationClient.setLocationListener(mAMapLocationListener);
            AMapLocationClientOption locationOption = new AMapLocationClientOption();
            locationOption.setOnceLocation(true);
            // Requests the latest available fix rather than whichever comes first.
            locationOption.setOnceLocationLatest(true);
            locationOption.setNeedAddress(true);
            locationOption.setHttpTimeOut(30000);
            locationOption.setWifiScan(true);
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            locationOption.setLocationCacheEnable(false);
            locationOption.setMockEnable(false);
            mLocationClient.setLocationOption(locationOption);
            mLocationClient.startLocation();
        } else {
            callback.onError(RongIMClient.ErrorCode.UNKNOWN);
        }
    }

    /**
     * Periodic variant of updateMyLocationOnce with the same client setup. interval is in seconds
     * and is turned into milliseconds, so 5 becomes 5000 ms. Fixes go only to the callback, never
     * to the map layer, and keep coming until stopUpdateMyLocation or another update request.
     */
    @Override
    public void updateMyLocationLooper(
            long interval, final RongIMClient.ResultCallback<RongMapLocationInfo> callback) {

        stopLocation();

        createAMapLocationClient();

        if (mLocationClient != null) {
            mAMapLocationListener =
                    new AMapLocationListener() {
                        @Override
                        public void onLocationChanged(AMapLocation aMapLocation) {
                            if (aMapLocation == null) return;
                            RLog.d(TAG, "onLocationChanged: " + aMapLocation);
                            RongMapLocationInfo locationInfo = aMapInfoToRongLocationInfo(aMapLocation);
                            callback.onSuccess(locationInfo);
                        }
                    };
            mLocationClient.setLocationListener(mAMapLocationListener);
            AMapLocationClientOption locationOption = new AMapLocationClientOption();
            locationOption.setInterval(interval * 1000);
            locationOption.setNeedAddress(true);
            locationOption.setHttpTimeOut(30000);
            locationOption.setWifiScan(true);
            locationOption.setLocationCacheEnable(false);
            locationOption.setMockEnable(false);
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            mLocationClient.setLocationOption(locationOption);
            mLocationClient.startLocation();
        } else {
            callback.onError(RongIMClient.ErrorCode.UNKNOWN);
        }
    }

    /**
     * When there is no activity or the constructor throws, this only logs and leaves
     * mLocationClient as it was. Callers test the field for null afterwards. A client that a new
     * one replaces is destroyed.
     */
    private void createAMapLocationClient() {
        try {
            if (mActivity != null) {
                AMapLocationClient oldClient = mLocationClient;
                mLocationClient = new AMapLocationClient(mActivity.getApplicationContext());
                if (oldClient != null) {
                    oldClient.onDestroy();
                }
            } else {
                RLog.e(TAG, "updateMyLocationOnce AMapLocationClient instance is null");
            }
        } catch (Exception e) {
            RLog.e(TAG, "updateMyLocationOnce AMapLocationClient instance error = " + e);
        }
    }

    /**
     * Does nothing unless the map exists and AMap has called activate, which only Location mode's
     * location source triggers. Each fix is repackaged as an android Location for the layer, and
     * the camera jumps without animation to it at zoom 17.
     */
    private void onMyLocationChange(RongMapLocationInfo locationInfo) {
        if (mAMap == null) return;
        if (mOnLocationChangedListener == null) return;
        Location location = new Location("AMap");
        location.setLatitude(locationInfo.getLat());
        location.setLongitude(locationInfo.getLng());
        location.setTime(locationInfo.getTime());
        location.setAccuracy(locationInfo.getAccuracy());
        mOnLocationChangedListener.onLocationChanged(location);
        mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(locationInfo.getLat(), locationInfo.getLng()), 17));
    }

    /**
     * The client is destroyed, and clearing both fields makes the next update request build a new
     * client and listener.
     */
    @Override
    public void stopUpdateMyLocation() {
        RLog.d(TAG, "stopUpdateMyLocation: " + mLocationClient);
        stopLocation();
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
        mAMapLocationListener = null;
        mLocationClient = null;
    }

    /**
     * Stops and unregisters the current client without destroying it; createAMapLocationClient or
     * stopUpdateMyLocation destroys it afterwards.
     */
    private void stopLocation() {
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.unRegisterLocationListener(mAMapLocationListener);
        }
    }

    @Override
    public void onActivityPause(MapViewType mapViewType, Activity activity) {
        if (this.mMapview != null) {
            this.mMapview.onPause();
        }
    }

    @Override
    public void onActivityResume(MapViewType mapViewType, Activity activity) {
        if (this.mMapview != null) {
            this.mMapview.onResume();
        }
    }

    @Override
    public MapView getMapView() {
        return this.mMapview;
    }

    /**
     * Shows a received location: a centre-anchored marker titled with the POI, whose snippet is
     * the coordinates joined by a comma (for example "31.2,121.5"), with its info window opened
     * and the camera moved at once to zoom 16 facing north. The info window adapter is set again
     * on every call.
     */
    @Override
    public void drawMarker(LocationMessage locationMessage) {
        if (this.mMapview == null) {
            return;
        }
        if (this.mActivity == null) {
            return;
        }
        AMap aMap = this.mMapview.getMap();
        double latitude = locationMessage.getLat();
        double longitude = locationMessage.getLng();
        String poiName = locationMessage.getPoi();
        MarkerOptions markerOptions = new MarkerOptions()
                .anchor(0.5f, 0.5f)
                .position(new LatLng(latitude, longitude))
                .title(poiName)
                .snippet(latitude + "," + longitude)
                .draggable(false);
        Marker marker = aMap.addMarker(markerOptions);
        aMap.setInfoWindowAdapter(new AmapInfoWindowAdapter(this.mActivity.getApplicationContext()));
        marker.showInfoWindow();
        aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(new LatLng(latitude, longitude))
                .zoom(16)
                .bearing(0)
                .build()));
    }

    /**
     * AMap calls this once the my-location layer is enabled; the listener is kept until
     * onActivityDestroy.
     */
    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        this.mOnLocationChangedListener = onLocationChangedListener;
    }

    /**
     * Nothing is released here; the listener stays set until onActivityDestroy clears it.
     */
    @Override
    public void deactivate() {}

    /**
     * Intermediate camera steps are ignored; only the settled position in onCameraChangeFinish
     * triggers work.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {}

    /**
     * Reverse-geocodes the map centre each time a pan or zoom settles, within 50 m, using AMap's
     * own coordinate system. The answer arrives in onRegeocodeSearched. The listener and
     * mGeocodeSearch are set up only in Location mode; without mGeocodeSearch there is no address.
     */
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        LatLonPoint latLonPoint =
                new LatLonPoint(cameraPosition.target.latitude, cameraPosition.target.longitude);
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 50, GeocodeSearch.AMAP);
        if (mGeocodeSearch != null) {
            mGeocodeSearch.getFromLocationAsyn(query);
        }

        // The bounce runs only when addLocatedMarker has placed a centre pin.
        if (mMarker != null) {
            animMarker();
        }
    }

    /**
     * Bounces the centre pin by moving its vertical pixel position from half the view height up 30
     * px and back: 150 ms up, then one reversed repeat, 300 ms in all. With a view 1000 px high
     * the pin goes from 500 to 470 and back. The version check is strictly above HONEYCOMB.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void animMarker() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {

            if (animator != null) {
                // Calling start on the stored animator starts it over with the values captured
                // when it was first built.
                animator.start();
            } else {
                animator =
                        ValueAnimator.ofFloat(mMapview.getHeight() / 2, (mMapview.getHeight() / 2) - 30);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.setDuration(150);
                animator.setRepeatCount(1);
                animator.setRepeatMode(ValueAnimator.REVERSE);
                animator.addUpdateListener(
                        new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                if (animation == null) return;
                                Float value = (Float) animation.getAnimatedValue();
                                // Each frame uses the current view width for x and the rounded
                                // animated value for y, so the pin stays centred horizontally.
                                mMarker.setPositionByPixels(mMapview.getWidth() / 2, Math.round(value));
                            }
                        });
                animator.addListener(
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The stored icon is set again once the bounce has finished.
                                mMarker.setIcon(mBitmapDescriptor);
                            }
                        });
                animator.start();
            }
        }
    }

    /**
     * Copies every field of an AMap fix, error code and info included. As a side effect it sets
     * the coordinate type getCoordType reports: exactly "GCJ02" gives GCJ02, and any other value,
     * null included, gives WGS84.
     */
    public RongMapLocationInfo aMapInfoToRongLocationInfo(AMapLocation aMapLocation) {
        RongMapLocationInfo rongMapLocationInfo = new RongMapLocationInfo();
        rongMapLocationInfo.setLat(aMapLocation.getLatitude());
        rongMapLocationInfo.setLon(aMapLocation.getLongitude());
        rongMapLocationInfo.setAccuracy(aMapLocation.getAccuracy());
        rongMapLocationInfo.setAdcode(aMapLocation.getAdCode());
        rongMapLocationInfo.setAoiname(aMapLocation.getAoiName());
        rongMapLocationInfo.setCity(aMapLocation.getCity());
        rongMapLocationInfo.setCitycode(aMapLocation.getCityCode());
        rongMapLocationInfo.setCoord(aMapLocation.getCoordType());
        rongMapLocationInfo.setCountry(aMapLocation.getCountry());
        rongMapLocationInfo.setDesc(aMapLocation.getDescription());
        rongMapLocationInfo.setFloor(aMapLocation.getFloor());
        rongMapLocationInfo.setDistrict(aMapLocation.getDistrict());
        rongMapLocationInfo.setNumber(aMapLocation.getStreetNum());
        rongMapLocationInfo.setPoiname(aMapLocation.getPoiName());
        rongMapLocationInfo.setProvince(aMapLocation.getProvince());
        rongMapLocationInfo.setOffset(aMapLocation.isOffset());
        rongMapLocationInfo.setRoad(aMapLocation.getRoad());
        rongMapLocationInfo.setStreet(aMapLocation.getStreet());
        rongMapLocationInfo.setTime(aMapLocation.getTime());
        rongMapLocationInfo.setErrorCode(aMapLocation.getErrorCode());
        rongMapLocationInfo.setErrorInfo(aMapLocation.getErrorInfo());
        if ("GCJ02".equals(aMapLocation.getCoordType())) {
            mRealTimeLocationType = RealTimeLocationType.GCJ02;
        } else {
            mRealTimeLocationType = RealTimeLocationType.WGS84;
        }
        return rongMapLocationInfo;
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
        // A null result sends zero coordinates and an empty address. rCode is not checked, so any
        // non-null result is used.
        if (regeocodeResult != null) {
            RegeocodeAddress address = regeocodeResult.getRegeocodeAddress();
            // The coordinates come from the query, which is the settled map centre, not from the
            // returned address.
            double latitude = regeocodeResult.getRegeocodeQuery().getPoint().getLatitude();
            double longitude = regeocodeResult.getRegeocodeQuery().getPoint().getLongitude();
            String formatAddress = regeocodeResult.getRegeocodeAddress().getFormatAddress();
            // Province, city and district names are cut out wherever they appear; if the formatted
            // address is those three names followed by a street name, only the street name is left
            // for display.
            formatAddress =
                    formatAddress
                            .replace(address.getProvince(), "")
                            .replace(address.getCity(), "")
                            .replace(address.getDistrict(), "");
            refreshSelectedLocation(latitude, longitude, formatAddress);
        } else {
            refreshSelectedLocation(0, 0, "");
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {}

    /**
     * Removes the marker from the map; callers take the entry out of mUserTargetMap themselves.
     */
    private void removeParticipantMarker(final UserTarget userTarget) {
        userTarget.getTargetMarker().remove();
    }

    /**
     * Runs on the map view's queue so marker work happens on the UI thread and after earlier
     * posted work. An unknown user gets a target, and their avatar when user info is already
     * cached; then the marker moves to the new point.
     */
    @Override
    public void updateParticipantMarker(final double lat, final double lng, final String userId) {
        mMapview.post(new Runnable() {
            @Override
            public void run() {
                MapView mapView = mMapview;
                if (mapView == null || !mapView.isAttachedToWindow()) {
                    return;
                }
                UserTarget userTarget = mUserTargetMap.get(userId);
                if (userTarget == null) {
                    userTarget = createUserTargetById(userId);
                    mUserTargetMap.put(userId, userTarget);
                    UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(userId);
                    if (userInfo != null) {
                        updateUserInfo(userInfo);
                    }
                }
                userTarget.getTargetMarker().setPosition(new LatLng(lat, lng));
                // The camera follows only the current user, and only once per session: the first
                // fix with neither coordinate zero animates there, and later fixes leave the
                // camera alone. A fix such as lat 0, lng 116 is treated as missing.
                if (userId.equals(RongIMClient.getInstance().getCurrentUserId())) {
                    if (mHasAnimate) return;
                    if (lat == 0 || lng == 0) return;
                    CameraUpdate cu = CameraUpdateFactory.changeLatLng(new LatLng(lat, lng));
                    mAMap.animateCamera(cu, null);
                    mHasAnimate = true;
                }
            }
        });
    }

    /**
     * Keyed by user id. Filled by initRealTimeUserInfo, addRealTimeUser and
     * updateParticipantMarker, emptied one at a time by removeRealTimeUser and all at once on
     * destroy.
     */
    private final Map<String, UserTarget> mUserTargetMap = new HashMap<>();
    /**
     * Set after the first recentre on the current user; reset only in onActivityDestroy.
     */
    private boolean mHasAnimate;

    /**
     * Returns any existing target, so repeated calls for one id never add a second marker. A new
     * target gets a clickable avatar view and a marker whose icon is a snapshot of an inflated
     * layout holding a pin and an avatar; the marker has no position until updateParticipantMarker
     * sets one.
     */
    private UserTarget createUserTargetById(final String userId) {
        if (mUserTargetMap.get(userId) != null) {
            return mUserTargetMap.get(userId);
        }
        UserTarget userTarget = new UserTarget();
        userTarget.setTargetView(new ImageView(this.mActivity.getApplicationContext()));
        userTarget.getTargetView().setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAMap == null) return;
                LatLng pos = null;
                // The target is looked up again at click time, so once a user is removed their
                // view's clicks find nothing and do not move the camera.
                UserTarget userTarget = mUserTargetMap.get(userId);
                if (userTarget != null) {
                    pos = userTarget.getTargetMarker().getPosition();
                    userTarget.getTargetMarker().setToTop();
                }
                if (pos == null) return;
                CameraUpdate cu = CameraUpdateFactory.changeLatLng(pos);
                mAMap.animateCamera(cu, null);
            }
        });
        // 40 dp 转成像素
        float scale = Resources.getSystem().getDisplayMetrics().density;
        // With density 3, the width is 40 * 3 + 0.5 = 120.5, truncated to 120 px, and the padding
        // is 2 * 3 + 0.5 = 6.5, truncated to 6 px.
        int width = (int) (40 * scale + 0.5f);
        int padding = (int) (2 * scale + 0.5f);
        ViewGroup.LayoutParams layoutParams =
                new ViewGroup.LayoutParams(width, width);
        userTarget.getTargetView().setLayoutParams(layoutParams);
        userTarget.getTargetView().setPadding(padding, padding, padding, padding);
        // A null model makes Glide show the default avatar until updateUserInfo supplies a
        // portrait.
        setAvatar(userTarget.getTargetView(), null, null);

        View realTimeMarkerIcon =
                LayoutInflater.from(mActivity.getApplicationContext())
                        .inflate(io.rong.locationKit.R.layout.rc_location_realtime_marker_icon, null);
        ImageView pinImageView = realTimeMarkerIcon.findViewById(android.R.id.icon1);
        ImageView avatarImageView = realTimeMarkerIcon.findViewById(android.R.id.icon);
        // The marker layout gets the default avatar before fromView takes its snapshot; later
        // avatar changes need a new snapshot, which PictureRequestListener makes.
        setAvatar(avatarImageView, null, null);
        if (userId.equals(RongIMClient.getInstance().getCurrentUserId())) {
            pinImageView.setImageResource(io.rong.locationKit.R.drawable.rc_location_rt_loc_myself);
        } else {
            pinImageView.setImageResource(io.rong.locationKit.R.drawable.rc_location_rt_loc_other);
        }
        MarkerOptions markerOption = new MarkerOptions()
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromView(realTimeMarkerIcon));
        // The marker is added with no position set; updateParticipantMarker sets it.
        userTarget.setTargetMarker(mAMap.addMarker(markerOption));
        return userTarget;
    }

    /**
     * Loads a circle-cropped image, using the default avatar as placeholder, for a null model and
     * on error. The listener may be null.
     */
    private void setAvatar(ImageView targetView, String uri, RequestListener<Drawable> requestListener) {
        Glide.with(targetView)
                .load(uri)
                .placeholder(io.rong.locationKit.R.drawable.rc_location_realtime_default_avatar)
                .fallback(io.rong.locationKit.R.drawable.rc_location_realtime_default_avatar)
                .error(io.rong.locationKit.R.drawable.rc_location_realtime_default_avatar)
                .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                .addListener(requestListener)
                .into(targetView);
    }

    /**
     * After Glide has put a portrait into an inflated marker layout, this waits 500 ms on the map
     * view's queue and then snapshots that layout as the marker's icon. The MapView is held weakly
     * so a pending load does not keep it alive; once it is collected, the icon is not refreshed.
     */
    static class PictureRequestListener implements RequestListener<Drawable> {
        UserTarget userTarget;
        View iconView;
        WeakReference<MapView> mMapViewWeakReference;

        public PictureRequestListener(UserTarget userTarget, View iconView,
                                      MapView mapView) {
            this.userTarget = userTarget;
            this.iconView = iconView;
            this.mMapViewWeakReference = new WeakReference<>(mapView);
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            // Returning false lets Glide go on and show the error drawable in the view.
            return false;
        }

        @Override
        public boolean onResourceReady(
                Drawable resource,
                Object model,
                Target<Drawable> target,
                DataSource dataSource,
                boolean isFirstResource) {
            MapView mapView = mMapViewWeakReference.get();
            if (mapView != null) {
                mapView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        userTarget.getTargetMarker()
                                .setIcon(BitmapDescriptorFactory.fromView(iconView));
                    }
                }, 500);
            }
            // Returning false lets Glide put the drawable into the avatar view, which the delayed
            // snapshot then captures.
            return false;
        }
    }

    /**
     * Creates a marker per id with no position and no portrait load; ids already present reuse
     * their target.
     */
    @Override
    public void initRealTimeUserInfo(List<String> userInfoIds) {
        for (String userId : userInfoIds) {
            UserTarget userTarget = createUserTargetById(userId);
            mUserTargetMap.put(userId, userTarget);
        }
    }

    /**
     * Acts only on users already in mUserTargetMap. The portrait goes into the clickable avatar
     * view and into a newly inflated marker layout; when that second load succeeds,
     * PictureRequestListener swaps the marker icon for a snapshot of the layout.
     */
    private void updateUserInfo(UserInfo userInfo) {
        RLog.d(TAG, "updateUserInfo: " + userInfo.getPortraitUri());

        final String userId = userInfo.getUserId();
        UserTarget userTarget = mUserTargetMap.get(userId);
        if (userTarget != null) {
            // Without a portrait Glide gets a null model and shows the fallback avatar.
            String portrait = userInfo.getPortraitUri() == null ? null : userInfo.getPortraitUri().toString();
            setAvatar(userTarget.getTargetView(),
                    portrait,
                    null);
            View realTimeMarkerIcon =
                    LayoutInflater.from(mActivity.getApplicationContext())
                            .inflate(io.rong.locationKit.R.layout.rc_location_realtime_marker_icon, null);
            ImageView avatarImageView = realTimeMarkerIcon.findViewById(android.R.id.icon);
            ImageView pinImageView = realTimeMarkerIcon.findViewById(android.R.id.icon1);
            // The pin drawable picks self or other by comparing with the current user id, as in
            // createUserTargetById, so the refreshed icon keeps the same pin.
            if (userId.equals(RongIMClient.getInstance().getCurrentUserId())) {
                pinImageView.setImageResource(io.rong.locationKit.R.drawable.rc_location_rt_loc_myself);
            } else {
                pinImageView.setImageResource(io.rong.locationKit.R.drawable.rc_location_rt_loc_other);
            }
            setAvatar(
                    avatarImageView,
                    portrait,
                    new PictureRequestListener(userTarget, realTimeMarkerIcon, mMapview));
        }
    }

    @Override
    public void updateRealTimeUserInfo(UserInfo userInfo) {
        updateUserInfo(userInfo);
    }

    /**
     * Safe to call twice for one id, since createUserTargetById returns the existing target and
     * put stores the same object again.
     */
    @Override
    public void addRealTimeUser(String userId) {
        UserTarget userTarget = createUserTargetById(userId);
        mUserTargetMap.put(userId, userTarget);
    }

    @Override
    public void removeRealTimeUser(String userId) {
        // Removing the entry first means later clicks and updates for this id find no target.
        UserTarget userTarget = mUserTargetMap.remove(userId);
        if (userTarget != null) {
            removeParticipantMarker(userTarget);
        }
        UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(userId);
        if (userInfo != null) {
            updateUserInfo(userInfo);
        }
    }

    /**
     * Returns the clickable avatar view for a user, or null if the user has no target.
     */
    @Override
    public View getRealTimeUserAvatar(String userId) {
        UserTarget userTarget = mUserTargetMap.get(userId);
        return userTarget != null ? userTarget.getTargetView() : null;
    }

    /**
     * Reflects the coordinate type of the last fix converted; GCJ02 until any fix arrives.
     */
    @Override
    public RealTimeLocationType getCoordType() {
        return mRealTimeLocationType;
    }
}
