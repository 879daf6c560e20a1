/*
 * Adapts the AMap 2D map SDK, its location client and its search services to the LocationAdapter
 * contract, in one of three modes picked when the activity is created: a static preview, a
 * location picker, or a real-time view of several participants. onActivityCreate builds the
 * MapView and initMap configures it for the mode, the lifecycle callbacks forward to the MapView,
 * and onActivityDestroy releases everything. In picker mode the adapter is the map's location
 * source and camera listener, so each finished camera move is reverse-geocoded and handed to
 * refreshSelectedLocation while the centred pin bounces. Location fixes are converted to
 * RongMapLocationInfo, and that conversion also records the coordinate type that getCoordType
 * reports. In real-time mode each user id maps to a UserTarget2D that holds an avatar view and a
 * map marker.
 */
package io.rong.location.amap;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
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
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AMap2DAdapter extends LocationAdapter<MapView>
        implements LocationSource,
                AMap.OnCameraChangeListener,
                GeocodeSearch.OnGeocodeSearchListener {
    private static final String TAG = "AMapAdapter";

    /**
     * Request code for the system location-settings screen. onActivityResult matches it to rerun
     * initMap once the user comes back.
     */
    private static final int REQUEST_OPEN_LOCATION_SERVICE = 0x32;

    /**
     * Set once in onActivityCreate. It decides which setup path initMap takes.
     */
    private MapViewType mMapViewType;
    private MapView mMapview;
    private Activity mActivity;

    /**
     * Only set when the map calls activate, which happens after setLocationSource(this) in picker
     * mode. In other modes it stays null, so onMyLocationChange does nothing.
     */
    private OnLocationChangedListener mOnLocationChangedListener;
    private AMap mAMap;
    private BitmapDescriptor mBitmapDescriptor;
    /**
     * The picker's single pin. addLocatedMarker replaces it, locateToCoordinates moves it and
     * animMarker bounces it.
     */
    private Marker mMarker;
    /**
     * At most one client is held. Each updateMyLocation call stops and destroys the previous
     * client before storing a new one.
     */
    private AMapLocationClient mLocationClient = null;
    private GeocodeSearch mGeocodeSearch;

    /**
     * Built lazily on the first bounce and reused for every later one.
     */
    private ValueAnimator animator;
    /**
     * Keyed by user id. createUserTargetById builds the entries, updateUserInfo and the avatar
     * click handler read them, and removeRealTimeUser deletes them.
     */
    private Map<String, UserTarget2D> mUserTargetMap = new HashMap<>();
    /**
     * Becomes true after the camera first centres on the current user's non-zero position. Nothing
     * in this class sets it back, so that centring happens once per adapter.
     */
    private boolean mHasAnimate;
    /**
     * Holds GCJ02 until aMapInfoToRongLocationInfo converts a fix, then follows each fix's
     * coordinate type.
     */
    private RealTimeLocationType mRealTimeLocationType = RealTimeLocationType.GCJ02;

    /**
     * MapView.onCreate receives the saved state before initMap calls getMap. mActivity must be
     * assigned before initMap because the real-time path builds dialogs and reads resources from
     * it.
     */
    @Override
    public void onActivityCreate(
            MapViewType mapViewType, final Activity activity, Bundle savedInstanceState) {
        mMapViewType = mapViewType;
        mMapview = new MapView(activity);
        mMapview.onCreate(savedInstanceState);
        mActivity = activity;
        initMap();
    }

    /**
     * Also runs again from onActivityResult. In real-time mode that repeats the location-service
     * check after the user returns from settings.
     */
    private void initMap() {
        mAMap = mMapview.getMap();

        // Any other MapViewType gets the map object but no further setup.
        if (mMapViewType == MapViewType.Preview) {
            initPreviewMapView();
        } else if (mMapViewType == MapViewType.Location) {
            initLocationMapView();
        } else if (mMapViewType == MapViewType.RealTime) {
            checkMapPermission();
        }
    }

    /**
     * Hides the my-location button and animates the zoom to level 17 without a completion
     * callback.
     */
    private void initRealTimeMap() {
        mAMap.getUiSettings().setMyLocationButtonEnabled(false);
        mAMap.setMapType(AMap.MAP_TYPE_NORMAL);
        CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo(17);
        mAMap.animateCamera(cameraUpdate, null);
    }

    /**
     * resultCode is not inspected. initMap reruns instead, and checkMapPermission reads the
     * service state again, showing the dialog once more if the service is still off.
     */
    @Override
    public void onActivityResult(
            MapViewType mapViewType, Activity activity, int requestCode, int resultCode, Intent data) {
        if (mapViewType == MapViewType.RealTime && requestCode == REQUEST_OPEN_LOCATION_SERVICE) {
            initMap();
        }
    }

    /**
     * Runs in two stages. If system location is off, a dialog sends the user to settings and the
     * real-time map is left unconfigured until onActivityResult. Otherwise the map is configured,
     * and on Android 10 and later, when the resource flag allows it and background location is not
     * granted, a second dialog points to the app's details page in settings.
     */
    private void checkMapPermission() {
        if (!RongUtils.isLocationServiceEnabled(mActivity)) {
            new AlertDialog.Builder(mActivity)
                    .setTitle(mActivity.getString(R.string.rc_location_sevice_dialog_title))
                    .setMessage(mActivity.getString(R.string.rc_location_sevice_dialog_messgae))
                    .setPositiveButton(
                            mActivity.getString(R.string.rc_location_sevice_dialog_confirm),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // If the location-source settings screen cannot be started,
                                    // the general settings screen is opened instead. Both use the
                                    // same request code, so either return reruns initMap.
                                    try {
                                        Intent intent =
                                                new Intent(
                                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        mActivity.startActivityForResult(
                                                intent, REQUEST_OPEN_LOCATION_SERVICE);
                                    } catch (Exception e) {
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
            // This boolean resource lets the host app switch the background-location prompt on or
            // off.
            boolean isEnableBackgroundLocation =
                    mActivity
                            .getResources()
                            .getBoolean(R.bool.rc_enable_background_location_permission);
            // ACCESS_BACKGROUND_LOCATION exists only from API 29, which is why the check is
            // limited to Q and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isEnableBackgroundLocation) {
                if (!PermissionCheckUtil.checkPermissions(
                        mActivity, new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION})) {
                    new AlertDialog.Builder(mActivity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                            .setMessage("应用在后台仍想访问您的位置信息，在设置中选择始终允许")
                            .setPositiveButton(
                                    "设置",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            Intent intent = new Intent();
                                            intent.setAction(
                                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(
                                                    Uri.parse(
                                                            "package:" + mActivity.getPackageName()));
                                            // Started without a request code, so returning from
                                            // the app details page does not rerun initMap or
                                            // recheck the permission.
                                            mActivity.startActivity(intent);
                                        }
                                    })
                            .setNegativeButton(
                                    "取消",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .show();
                }
            }
        }
    }

    /**
     * Picker mode. setLocationSource(this) makes the map call activate, and fixes reach the map's
     * location layer through onMyLocationChange. The camera listener is registered last so that
     * finished moves trigger reverse geocoding.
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
        // A zero stroke width and a transparent fill keep the accuracy circle from being drawn
        // around the locator icon.
        myLocationStyle.strokeWidth(0);
        myLocationStyle.strokeColor(R.color.rc_main_theme);
        myLocationStyle.radiusFillColor(Color.TRANSPARENT);
        mAMap.setMyLocationStyle(myLocationStyle);
        // If GeocodeSearch cannot be created, the exception is only printed and mGeocodeSearch
        // stays null. onCameraChangeFinish then skips geocoding but still bounces the pin.
        try {
            mGeocodeSearch = new GeocodeSearch(mActivity);
            mGeocodeSearch.setOnGeocodeSearchListener(this);
        } catch (AMapException e) {
            e.printStackTrace();
        }
        mAMap.setOnCameraChangeListener(this);
    }

    /**
     * Preview mode turns off the location layer, the zoom controls and the my-location button. It
     * installs no listeners.
     */
    private void initPreviewMapView() {
        mAMap.setMyLocationEnabled(false);
        mAMap.getUiSettings().setZoomControlsEnabled(false);
        mAMap.getUiSettings().setMyLocationButtonEnabled(false);
    }

    @Override
    public void onActivityDestroy(MapViewType mapViewType, Activity activity) {
        // After this call the adapter is unusable. The map, activity and client are all released,
        // and the location client is stopped and destroyed first so that no more fixes arrive.
        mMapview.onDestroy();
        mMapview = null;
        mActivity = null;
        mOnLocationChangedListener = null;
        mBitmapDescriptor = null;
        mMarker = null;
        mAMap = null;
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
            mLocationClient = null;
        }
        mGeocodeSearch = null;
        animator = null;
        mUserTargetMap.clear();
    }

    @Override
    public void onActivitySaveInstanceState(MapViewType mapViewType, Activity activity, Bundle outState) {
        // Forwards to the MapView so that map state survives activity recreation.
        mMapview.onSaveInstanceState(outState);
    }

    /**
     * Keyword POI search limited to cityCode, with the given page size and page number. Each
     * PoiItem becomes a SearchLocationInfo, using its title as both name and poi and its snippet
     * as the second constructor argument. A null result, no POIs or a failed query construction
     * all produce an empty list through searchSuccess, so callers cannot tell a failure from no
     * matches.
     */
    @Override
    public void searchLocation(Context context, String keyword, String cityCode,
                               int size, int page, LocationSDKManager.LocationSearchCallBack<SearchLocationInfo> callBack) {
        try {
            PoiSearch.Query query = new PoiSearch.Query(keyword, "", cityCode);
            query.setPageSize(size);
            query.setPageNum(page);
            PoiSearch search = new PoiSearch(context, query);
            search.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                @Override
                public void onPoiSearched(PoiResult result, int resultCode) {
                    // resultCode is ignored. Only whether POIs came back decides the branch.
                    if (result != null && result.getPois().size() > 0) {
                        List<PoiItem> items = result.getPois();
                        List<SearchLocationInfo> mapPois = new ArrayList<>();
                        for (int i = 0; i < items.size(); i++) {
                            PoiItem poiItem = items.get(i);
                            SearchLocationInfo poi = new SearchLocationInfo(poiItem.getTitle(),
                                    poiItem.getSnippet());
                            poi.setLongitude(poiItem.getLatLonPoint().getLongitude());
                            poi.setLatitude(poiItem.getLatLonPoint().getLatitude());
                            poi.setPoi(poiItem.getTitle());
                            mapPois.add(poi);
                        }
                        callBack.searchSuccess(mapPois);
                    } else {
                        callBack.searchSuccess(Collections.emptyList());
                    }
                }

                @Override
                public void onPoiItemSearched(PoiItem poiItem, int i) {

                }
            });
            // Asynchronous: the callback runs later from the listener, not before this method
            // returns.
            search.searchPOIAsyn();
        } catch (AMapException e) {
            RLog.e(TAG, e.getMessage());
            callBack.searchSuccess(Collections.emptyList());
        }
    }

    /**
     * changeLatLng moves the centre and keeps the current zoom.
     */
    @Override
    public void locateToCoordinates(double latitude, double longitude) {
        final LatLng latLng = new LatLng(latitude, longitude);
        CameraUpdate update = CameraUpdateFactory.changeLatLng(latLng);
        // The camera listener is detached during this programmatic move so that
        // onCameraChangeFinish does not reverse-geocode the intermediate positions or bounce the
        // marker. It is reattached in onFinish, once the camera has arrived, or in onCancel, when a
        // touch stops the move, so the user's own pan is geocoded.
        mAMap.setOnCameraChangeListener(null);
        mAMap.animateCamera(update, new AMap.CancelableCallback() {
            @Override
            public void onFinish() {
                mAMap.setOnCameraChangeListener(AMap2DAdapter.this);
                // The pin is placed at the exact target only when the move completes. A cancelled
                // move leaves it where it was.
                if (mMarker != null)
                    mMarker.setPosition(latLng);
            }

            @Override
            public void onCancel() {
                mAMap.setOnCameraChangeListener(AMap2DAdapter.this);
            }
        });
    }

    /**
     * Nearby POI search within 6000 m of the given point. It has no keyword and no city, and a
     * fixed list of categories filters the results. Results map to MapNearbyInfo the same way
     * searchLocation maps them. Empty or failed searches yield an empty list through
     * searchSuccess.
     */
    @Override
    public void searchNearbyInfo(Activity activity, String poi, double latitude, double longitude, int size, int page,
                                 LocationSDKManager.LocationSearchCallBack<MapNearbyInfo> callBack) {
        try {
            PoiSearch.Query query = new PoiSearch.Query("", "汽车服务|汽车销售|汽车维修|摩托车服务|餐饮服务|购物服务|生活服务|体育休闲服务|医疗保健服务|住宿服务|风景名胜|商务住宅|政府机构及社会团体|科教文化服务|交通设施服务|金融保险服务|公司企业|道路附属设施|地名地址信息|公共设施", "");
            query.setPageSize(size);
            query.setPageNum(page);
            PoiSearch search = new PoiSearch(activity, query);
            search.setBound(new PoiSearch.SearchBound(new LatLonPoint(latitude, longitude), 6000));
            search.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                @Override
                public void onPoiSearched(PoiResult result, int i) {
                    if (result != null && result.getPois().size() > 0) {
                        List<MapNearbyInfo> mapPois = new ArrayList<>();
                        List<PoiItem> items = result.getPois();
                        // Page 1 gets an extra first entry for the searched point itself, named by
                        // poi and pre-checked. For example, a page-1 request of size 20 that
                        // returns 20 POIs yields 21 entries, while page 2 yields 20. The extra
                        // entry is added only when the page has at least one POI.
                        if (page == 1) {
                            //第一页添加当前位置信息
                            MapNearbyInfo nearbyInfo = new MapNearbyInfo();
                            nearbyInfo.setName(poi);
                            nearbyInfo.setChecked(true);
                            nearbyInfo.setLongitude(longitude);
                            nearbyInfo.setLatitude(latitude);
                            nearbyInfo.setPoi(poi);
                            mapPois.add(nearbyInfo);
                        }
                        for (int j = 0; j < items.size(); j++) {
                            PoiItem poiItem = items.get(j);
                            MapNearbyInfo nearbyInfo = new MapNearbyInfo(poiItem.getTitle(),
                                    poiItem.getSnippet());
                            nearbyInfo.setLongitude(poiItem.getLatLonPoint().getLongitude());
                            nearbyInfo.setLatitude(poiItem.getLatLonPoint().getLatitude());
                            nearbyInfo.setPoi(poiItem.getTitle());
                            mapPois.add(nearbyInfo);
                        }
                        callBack.searchSuccess(mapPois);
                    } else {
                        callBack.searchSuccess(Collections.emptyList());
                    }
                }

                @Override
                public void onPoiItemSearched(PoiItem poiItem, int i) {

                }
            });
            search.searchPOIAsyn();
        } catch (AMapException e) {
            e.printStackTrace();
            callBack.searchSuccess(Collections.emptyList());
        }
    }

    @Override
    public String getMapUrl(double latitude, double longitude) {
        return "http://restapi.amap.com/v3/staticmap?"
                + "location="
                + longitude
                + ","
                + latitude
                + "&zoom=16&scale=2&size=408*240&markers=mid,,A:"
                + longitude
                + ","
                + latitude
                + "&key="
                + "YOUR_AMAP_WEB_API_KEY";
    }

    @Override
    public void addLocatedMarker(double latitude, double longitude, String poi) {
        mBitmapDescriptor =
                BitmapDescriptorFactory.fromResource(io.rong.locationKit.R.drawable.rc_location_marker);
        MarkerOptions markerOptions =
                new MarkerOptions()
                        .position(new LatLng(latitude, longitude))
                        .icon(mBitmapDescriptor);
        if (mMarker != null)
            mMarker.remove();
        mMarker = mAMap.addMarker(markerOptions);
        // Pinning the marker to the view's centre pixel keeps it centred while the camera moves.
        // The lat/lng in the options only serve as its initial position.
        mMarker.setPositionByPixels(mMapview.getWidth() / 2, mMapview.getHeight() / 2);
    }

    @Override
    public void updateMyLocationOnce(RongIMClient.ResultCallback<RongMapLocationInfo> callback) {

        try {
            // Any earlier client, whether single-shot or looping, is stopped and destroyed before
            // the field is replaced, so only the newest listener keeps receiving fixes.
            if (mLocationClient != null) {
                mLocationClient.stopLocation();
                mLocationClient.onDestroy();
            }
            mLocationClient =
                    new AMapLocationClient(mActivity);
            mLocationClient.setLocationListener(new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation amapLocation) {
                    if (amapLocation == null) {
                        return;
                    }
                    RongMapLocationInfo rongMapLocationInfo = aMapInfoToRongLocationInfo(amapLocation);
                    callback.onSuccess(rongMapLocationInfo);
                    onMyLocationChange(rongMapLocationInfo);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mLocationClient != null) {
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setOnceLocation(true);
            option.setOnceLocationLatest(true);
            option.setNeedAddress(true);
            // The HTTP timeout is in milliseconds, so 30000 means 30 seconds.
            option.setHttpTimeOut(30000);
            mLocationClient.setLocationOption(option);
            mLocationClient.startLocation();
        } else {
            callback.onError(RongIMClient.ErrorCode.UNKNOWN);
        }
    }

    @Override
    public void updateMyLocationLooper(long interval, RongIMClient.ResultCallback<RongMapLocationInfo> callback) {

        try {
            if (mLocationClient != null) {
                mLocationClient.stopLocation();
                mLocationClient.onDestroy();
            }
            mLocationClient = new AMapLocationClient(mActivity);
            mLocationClient.setLocationListener(new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation amapLocation) {
                    if (amapLocation == null) {
                        return;
                    }
                    RongMapLocationInfo rongMapLocationInfo = aMapInfoToRongLocationInfo(amapLocation);
                    callback.onSuccess(rongMapLocationInfo);
                }
            });
        } catch (Exception e) {
            RLog.e(TAG, e.getMessage());
        }
        if (mLocationClient != null) {
            AMapLocationClientOption option = new AMapLocationClientOption();
            // interval is in seconds and the SDK interval is in milliseconds, so 5 becomes 5000.
            option.setInterval(interval * 1000);
            option.setNeedAddress(true);
            option.setHttpTimeOut(30000);
            mLocationClient.setLocationOption(option);
            mLocationClient.startLocation();
        } else {
            callback.onError(RongIMClient.ErrorCode.UNKNOWN);
        }
    }

    /**
     * Wraps the fix in an android Location with provider "AMap" for the map's location layer, then
     * jumps the camera without animation to the fix at zoom 17. This happens only after activate
     * has supplied a listener, which means picker mode.
     */
    private void onMyLocationChange(RongMapLocationInfo mapInfo) {
        if (mOnLocationChangedListener != null) {
            Location location = new Location("AMap");
            location.setLatitude(mapInfo.getLat());
            location.setLongitude(mapInfo.getLng());
            location.setTime(mapInfo.getTime());
            location.setAccuracy(mapInfo.getAccuracy());
            mOnLocationChangedListener.onLocationChanged(location);
            mAMap.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(new LatLng(mapInfo.getLat(), mapInfo.getLng()),
                            17));
        }

    }

    @Override
    public void stopUpdateMyLocation() {
        if (mLocationClient != null)
            mLocationClient.stopLocation();
    }

    @Override
    public void onActivityPause(MapViewType mapViewType, Activity activity) {
        mMapview.onPause();
    }

    @Override
    public void onActivityResume(MapViewType mapViewType, Activity activity) {
        mMapview.onResume();
    }

    @Override
    public MapView getMapView() {
        return mMapview;
    }

    @Override
    public void drawMarker(LocationMessage locationMessage) {
        AMap aMap = mMapview.getMap();
        double lat = locationMessage.getLat();
        double lng = locationMessage.getLng();
        String name = locationMessage.getPoi();
        MarkerOptions option =
                new MarkerOptions().anchor(0.5f, 0.5f).position(new LatLng(lat, lng))
                        .title(name).snippet(lat + "," + lng).draggable(false);
        Marker marker = aMap.addMarker(option);
        // The adapter is set before showInfoWindow so that the window opened here already uses the
        // custom layout.
        aMap.setInfoWindowAdapter(new AmapInfoWindowAdapter2D(mActivity));
        marker.showInfoWindow();
        aMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(new LatLng(lat, lng)).zoom(16).bearing(0)
                    .build()));
    }


    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        mOnLocationChangedListener = onLocationChangedListener;
    }

    @Override
    public void deactivate() {

    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
    }

    /**
     * 地图移动完成后, 反地址编码
     */
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        LatLonPoint latLonPoint =
                new LatLonPoint(
                        cameraPosition.target.latitude, cameraPosition.target.longitude);
        // This reverse-geocodes the new camera centre within a 50 m radius, in AMap coordinates.
        // The result arrives asynchronously in onRegeocodeSearched. Without a geocoder there is no
        // address.
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 50, GeocodeSearch.AMAP);
        if (mGeocodeSearch != null)
            mGeocodeSearch.getFromLocationAsyn(query);
        // The bounce runs only in picker mode after addLocatedMarker has created a pin.
        if (mMarker != null)
            animMarker();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void animMarker() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            if (animator != null) {
                animator.start();
                return;
            }
            int height = mMapview.getHeight();
            animator = ValueAnimator.ofFloat(height / 2, height / 2 - 30);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setDuration(150L);
            animator.setRepeatCount(1);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.addUpdateListener(
                    new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            Float value = (Float) animation.getAnimatedValue();
                            mMarker.setPositionByPixels(
                                    mMapview.getWidth() / 2, Math.round(value));
                        }
                    });
            animator.addListener(
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Restores the saved marker icon once the bounce ends.
                            mMarker.setIcon(mBitmapDescriptor);
                        }
                    });
            animator.start();
        }
    }

    /**
     * Copies each field of the AMap fix one-to-one into a new RongMapLocationInfo. As a side
     * effect it updates mRealTimeLocationType: exactly "GCJ02" selects GCJ02, and any other value,
     * null included, selects WGS84.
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
        if (regeocodeResult != null) {
            RegeocodeAddress regeocodeAddress = regeocodeResult.getRegeocodeAddress();
            double lat = regeocodeResult.getRegeocodeQuery().getPoint().getLatitude();
            double lng = regeocodeResult.getRegeocodeQuery().getPoint().getLongitude();
            String formatAddress = regeocodeResult.getRegeocodeAddress().getFormatAddress();
            String poi =
                    formatAddress
                            .replace(regeocodeAddress.getProvince(), "")
                            .replace(regeocodeAddress.getCity(), "")
                            .replace(regeocodeAddress.getDistrict(), "");
            refreshSelectedLocation(lat, lng, poi);
        } else {
            refreshSelectedLocation(0, 0, "");
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    private void removeParticipantMarker(final UserTarget2D userTarget) {
        // Removes only the map marker. The avatar view is left alone.
        userTarget.getTargetMarker().remove();
    }

    @Override
    public void updateParticipantMarker(final double latitude, final double longitude, final String userId) {
        mMapview.post(new Runnable() {
            @Override
            public void run() {
                UserTarget2D userTarget = mUserTargetMap.get(userId);
                if (userTarget == null) {
                    userTarget = createUserTargetById(userId);
                    mUserTargetMap.put(userId, userTarget);
                    UserInfo userInfo =
                            RongUserInfoManager.getInstance().getUserInfo(userId);
                    if (userInfo != null) {
                        updateUserInfo(userInfo);
                    }
                }
                userTarget.getTargetMarker().setPosition(new LatLng(latitude, longitude));
                if (userId.equals(RongIMClient.getInstance().getCurrentUserId())) {
                    if (!mHasAnimate && latitude != 0 && longitude != 0) {
                        CameraUpdate cameraUpdate =
                                CameraUpdateFactory.changeLatLng(new LatLng(latitude, longitude));
                        mAMap.animateCamera(cameraUpdate, null);
                        mHasAnimate = true;
                    }
                }
            }
        });
    }

    private UserTarget2D createUserTargetById(final String userId) {
        // Returns the existing target for a known id, so repeated calls are harmless. The new
        // target is not put into mUserTargetMap here; each caller does that.
        if (mUserTargetMap.get(userId) != null) {
            return mUserTargetMap.get(userId);
        }
        // Each target has two parts: a clickable 40 dp avatar ImageView, which
        // getRealTimeUserAvatar returns, and a map marker whose icon is drawn from an inflated
        // avatar-plus-pin layout. The marker gets no position here; updateParticipantMarker sets
        // it.
        final UserTarget2D userTarget = new UserTarget2D();
        userTarget.setTargetView(new ImageView(mActivity));
        userTarget.getTargetView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map lookup happens at click time, so after removeRealTimeUser the click does
                // nothing.
                UserTarget2D target = mUserTargetMap.get(userId);
                LatLng latLng = null;
                if (target != null) {
                    latLng = target.getTargetMarker().getPosition();
                }
                if (latLng != null) {
                    CameraUpdate cameraUpdate =
                            CameraUpdateFactory.changeLatLng(latLng);
                    mAMap.animateCamera(cameraUpdate, null);
                }
            }
        });
        // Uses the system display density. The +0.5f rounds to the nearest pixel: at density 3 the
        // width is 120 px and the padding 6 px, and at density 1.5 they are 60 px and 3 px.
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        final int width = (int) (40 * scale + 0.5f);
        final int padding = (int) (2 * scale + 0.5f);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, width);
        userTarget.getTargetView().setLayoutParams(layoutParams);
        userTarget.getTargetView().setPadding(padding, padding, padding, padding);
        // A null path makes Glide show the default avatar until updateUserInfo supplies a
        // portrait.
        setAvatar(userTarget.getTargetView(), null, null);
        @SuppressLint("InflateParams")
        final View iconView =
                LayoutInflater.from(mActivity)
                        .inflate(
                                io.rong.locationKit.R.layout.rc_location_realtime_marker_icon,
                                null);
        ImageView avatarImageView = iconView.findViewById(android.R.id.icon);
        ImageView pinImageView = iconView.findViewById(android.R.id.icon1);
        setAvatar(avatarImageView, null, null);
        // The pin image tells the current user apart from the other participants.
        if (userId.equals(RongIMClient.getInstance().getCurrentUserId())) {
            pinImageView.setImageResource(io.rong.locationKit.R.drawable.rc_location_rt_loc_myself);
        } else {
            pinImageView.setImageResource(io.rong.locationKit.R.drawable.rc_location_rt_loc_other);
        }
        // fromView turns the inflated layout into a bitmap at this point, so later changes to
        // iconView do not reach the marker unless the icon is set again, as PictureRequestListener
        // does.
        MarkerOptions markerOptions = new MarkerOptions().anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromView(iconView));
        userTarget.setTargetMarker(mAMap.addMarker(markerOptions));
        return userTarget;
    }

    private void setAvatar(ImageView view, String path, RequestListener<Drawable> listener) {
        // Loads the path into the view with a circle crop. The default avatar is shown while
        // loading, for a null path and on error. listener may be null.
        Glide.with(view)
                .load(path)
                .placeholder(io.rong.locationKit.R.drawable.rc_location_realtime_default_avatar)
                .fallback(io.rong.locationKit.R.drawable.rc_location_realtime_default_avatar)
                .error(io.rong.locationKit.R.drawable.rc_location_realtime_default_avatar)
                .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                .addListener(listener)
                .into(view);
    }

    /**
     * Keeps the marker icon in step with a late-arriving avatar. The icon is a bitmap snapshot of
     * iconView, so once Glide delivers the portrait, the view is drawn again into a new marker
     * icon.
     */
    static class PictureRequestListener implements RequestListener<Drawable> {
        UserTarget2D userTarget;
        View iconView;

        public PictureRequestListener(UserTarget2D userTarget, View iconView) {
            this.userTarget = userTarget;
            this.iconView = iconView;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            // Returning false lets Glide show its error drawable. The marker keeps whatever icon
            // it already had.
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            // The view is drawn into the new icon 500 ms after the resource is ready, not
            // immediately.
            iconView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    userTarget.getTargetMarker().setIcon(BitmapDescriptorFactory.fromView(iconView));
                }
            }, 500);
            // Returning false lets Glide go on to set the drawable into the ImageView, which the
            // delayed snapshot then captures.
            return false;
        }

    }

    @Override
    public void initRealTimeUserInfo(List<String> userIds) {
        for (String userId : userIds) {
            UserTarget2D user = createUserTargetById(userId);
            mUserTargetMap.put(userId, user);
        }
    }

    private void updateUserInfo(UserInfo userInfo) {
        // Does nothing for users without a target. The avatar view is reloaded directly. The
        // marker icon changes only after the portrait loads into a freshly inflated layout, which
        // PictureRequestListener then draws into the marker.
        String userId = userInfo.getUserId();
        UserTarget2D userTarget = mUserTargetMap.get(userId);
        if (userTarget != null) {
            // Without a portrait Glide gets a null model and shows the fallback avatar.
            String portrait = userInfo.getPortraitUri() == null ? null : userInfo.getPortraitUri().toString();
            setAvatar(userTarget.getTargetView(), portrait, null);
            @SuppressLint("InflateParams")
            final View iconView =
                    LayoutInflater.from(mActivity)
                            .inflate(
                                    io.rong.locationKit.R.layout.rc_location_realtime_marker_icon,
                                    null);
            ImageView avatarImageView = iconView.findViewById(android.R.id.icon);
            ImageView pinImageView = iconView.findViewById(android.R.id.icon1);
            if (userId.equals(RongIMClient.getInstance().getCurrentUserId())) {
                pinImageView.setImageResource(io.rong.locationKit.R.drawable.rc_location_rt_loc_myself);
            } else {
                pinImageView.setImageResource(io.rong.locationKit.R.drawable.rc_location_rt_loc_other);
            }
            setAvatar(avatarImageView, portrait, new PictureRequestListener(userTarget, iconView));
        }
    }

    @Override
    public void updateRealTimeUserInfo(UserInfo userInfo) {
        updateUserInfo(userInfo);
    }

    @Override
    public void addRealTimeUser(String userId) {
        UserTarget2D user = createUserTargetById(userId);
        mUserTargetMap.put(userId, user);
    }

    @Override
    public void removeRealTimeUser(String userId) {
        UserTarget2D user = mUserTargetMap.remove(userId);
        if (user != null) {
            removeParticipantMarker(user);
        }
        UserInfo userInfo =
                RongUserInfoManager.getInstance().getUserInfo(userId);
        if (userInfo != null) {
            updateUserInfo(userInfo);
        }
    }

    @Override
    public View getRealTimeUserAvatar(String userId) {
        UserTarget2D user = mUserTargetMap.get(userId);
        if (user != null) {
            return user.getTargetView();
        }
        return null;
    }

    @Override
    public RealTimeLocationType getCoordType() {
        return mRealTimeLocationType;
    }
}
