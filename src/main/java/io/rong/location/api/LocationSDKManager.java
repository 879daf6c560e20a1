/*
 * Routes map, location-search and Activity lifecycle calls to a single LocationAdapter: the custom
 * one when set, otherwise a lazily built AMap 2D or 3D adapter picked from LocationManager's map
 * mode. onActivityCreate stores the Activity and its application Context, which
 * refreshSelectedLocation and the foreground-service start and stop later depend on. Looped
 * location updates start RongLocationService on Android O and above and upload each fix through
 * RongIMClient as real-time location status. One-shot updates only notify and cache through
 * LocationDelegate3D, and stopMyLocation stops both the service and the adapter's updates.
 */
package io.rong.location.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import io.rong.common.rlog.RLog;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.location.RealTimeLocationType;
import io.rong.imlib.location.message.LocationMessage;
import io.rong.location.AMapLocationActivity;
import io.rong.location.LocationDelegate3D;
import io.rong.location.LocationManager;
import io.rong.location.RongLocationService;
import io.rong.location.RongMapLocationInfo;
import io.rong.location.amap.AMap2DAdapter;
import io.rong.location.amap.AMap3DAdapter;

import java.util.List;

/** SDK 统一管理类 2d/3d切换 */
public class LocationSDKManager {
    private static final String TAG = "LocationSDKManager";
    /**
     * Wins over defaultAdapter in getAdapter whenever non-null; setting it back to null makes
     * calls fall through to the default adapter again.
     */
    private LocationAdapter<? extends View> customAdapter;
    /**
     * Built once by getAdapter and then reused, so a later change of LocationManager's map mode
     * does not swap it.
     */
    private LocationAdapter<? extends View> defaultAdapter;

    private Activity mActivity;
    /**
     * Application context, kept after onActivityDestroy so the location service can still be
     * stopped once the Activity is gone.
     */
    private Context mContext;
    /**
     * Volatile so a start or stop on one thread is seen by the other; it keeps the service from
     * being started twice or stopped when it never ran.
     */
    private volatile boolean serviceStarted = false;

    private LocationSDKManager() {}

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * makes that creation happen once even under concurrent calls.
     */
    private static class SingletonHolder {
        private static final LocationSDKManager INSTANCE = new LocationSDKManager();
    }

    public static LocationSDKManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 获取地图对应的view
     *
     * @return view
     */
    public View getMapView() {
        return getAdapter().getMapView();
    }

    /**
     * 绘制消息中携带的地址信息的地图微缩图
     *
     * @param message 位置消息
     */
    public void drawMarker(LocationMessage message) {
        getAdapter().drawMarker(message);
    }

    /** 只更新当前位置一次，但不上传 结果回调 */
    public void updateMyLocation() {
        // Local refresh only: the fix goes to LocationDelegate3D listeners and its last-position
        // cache, and nothing is uploaded, unlike updateMyLocationInLoop.
        getAdapter()
                .updateMyLocationOnce(
                        new RongIMClient.ResultCallback<RongMapLocationInfo>() {
                            @Override
                            public void onSuccess(RongMapLocationInfo rongMapLocationInfo) {
                                LocationDelegate3D.getInstance()
                                        .sendOnMyLocationChanged(rongMapLocationInfo);
                                // 缓存当前的用户信息
                                LocationDelegate3D.getInstance()
                                        .updateLastLatLng(rongMapLocationInfo);
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode errorCode) {
                                RLog.e(TAG, "update my location failed ");
                            }
                        });
    }

    /**
     * 设置更新位置的时间间隔 结果回调
     *
     * @param spaceSecond 时间间隔(秒)
     */
    public void updateMyLocationInLoop(int spaceSecond) {
        // Needs onActivityCreate to have run first; with mContext still null the service is
        // silently not started, though the adapter loop below still begins.
        startLocationService();
        getAdapter()
                .updateMyLocationLooper(
                        spaceSecond,
                        new RongIMClient.ResultCallback<RongMapLocationInfo>() {
                            @Override
                            public void onSuccess(RongMapLocationInfo info) {
                                // 更新位置共享状态并上传
                                RongIMClient.getInstance()
                                        .updateRealTimeLocationStatus(
                                                LocationDelegate3D.getInstance().getConversationType(),
                                                LocationDelegate3D.getInstance().getTargetId(),
                                                info.getLat(),
                                                info.getLng(),
                                                getAdapter().getCoordType());
                                // 缓存当前的用户信息
                                LocationDelegate3D.getInstance().updateLastLatLng(info);
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode errorCode) {
                                RLog.e(TAG, "update my location failed ");
                            }
                        });
    }

    /** 停止更新当前位置 */
    public void stopMyLocation() {
        // Stops the foreground service first, then the adapter's periodic updates.
        stopLocationService();
        getAdapter().stopUpdateMyLocation();
    }

    /** {@link android.app.Activity#onCreate(Bundle)} 执行 */
    public void onActivityCreate(
            MapViewType viewType, Activity activity, Bundle savedInstanceState) {
        mActivity = activity;
        // The application context outlives the Activity, so it is safe to keep after the Activity
        // is destroyed.
        mContext = activity.getApplicationContext();
        getAdapter().onActivityCreate(viewType, activity, savedInstanceState);
    }

    /** {@link android.app.Activity#onStart()} 执行 */
    public void onActivityStart(MapViewType viewType, Activity activity) {
        getAdapter().onActivityStart(viewType, activity);
    }

    /** {@link android.app.Activity#onResume()} 执行 */
    public void onActivityResume(MapViewType viewType, Activity activity) {
        getAdapter().onActivityResume(viewType, activity);
    }

    /** {@link android.app.Activity#onPause()} 执行 */
    public void onActivityPause(MapViewType viewType, Activity activity) {
        getAdapter().onActivityPause(viewType, activity);
    }

    /** {@link android.app.Activity#onStop()} 执行 */
    public void onActivityStop(MapViewType viewType, Activity activity) {
        getAdapter().onActivityStop(viewType, activity);
    }

    /**
     * {@link android.app.Activity#onDestroy()} 执行
     *
     * @param viewType
     * @param activity
     */
    public void onActivityDestroy(MapViewType viewType, Activity activity) {
        getAdapter().onActivityDestroy(viewType, activity);
        // Only the Activity reference is cleared, so refreshSelectedLocation becomes a no-op
        // afterwards while mContext remains for stopping the service.
        mActivity = null;
    }

    /** {@link android.app.Activity#onSaveInstanceState(Bundle)} */
    public void onActivitySaveInstanceState(
            MapViewType viewType, Activity activity, Bundle outState) {
        getAdapter().onActivitySaveInstanceState(viewType, activity, outState);
    }

    /**
     * {@link android.app.Activity#onActivityResult(int, int, Intent)}
     *
     * @param viewType
     * @param activity
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(
            MapViewType viewType, Activity activity, int requestCode, int resultCode, Intent data) {
        getAdapter().onActivityResult(viewType, activity, requestCode, resultCode, data);
    }

    /**
     * {@link android.app.Activity#onRequestPermissionsResult(int, String[], int[])}
     *
     * @param viewType
     * @param activity
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    public void onRequestPermissionsResult(
            MapViewType viewType,
            Activity activity,
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        getAdapter()
                .onRequestPermissionsResult(
                        viewType, activity, requestCode, permissions, grantResults);
    }

    public LocationAdapter<? extends View> getCustomAdapter() {
        return customAdapter;
    }

    public void setCustomAdapter(LocationAdapter<? extends View> customAdapter) {
        this.customAdapter = customAdapter;
    }

    public LocationAdapter<? extends View> getAdapter() {
        // A custom adapter short-circuits all default creation, so the AMap adapters are never
        // built while one is set.
        if (customAdapter != null) {
            return customAdapter;
        }

        if (defaultAdapter == null) {
            // A failed construction is logged and leaves defaultAdapter null, so the check below
            // throws and the next call tries to build it again.
            try {
                if (LocationManager.getInstance().getMapMode() == LocationManager.MapMode.Map_2D) {
                    defaultAdapter = new AMap2DAdapter();
                } else {
                    defaultAdapter = new AMap3DAdapter();
                }
            } catch (Exception e) {
                RLog.e(TAG, "create default adapter failed :" + e.getMessage());
            }
        }

        // Callers never receive null: either an adapter is returned or this RuntimeException
        // propagates to the caller.
        if (defaultAdapter == null) {
            throw new RuntimeException(
                    "Not find AMap class !!!"); // TODO: 抛出异常，需要捕获做二次拦截
        }
        return defaultAdapter;
    }

    /**
     * 刷新UI界面
     *
     * @param lat
     * @param lng
     * @param address
     */
    public void refreshSelectedLocation(double lat, double lng, String address) {
        // Adapters call this when the user picks a point; it reaches the UI only while the current
        // Activity is an AMapLocationActivity, and any other Activity, or none, is ignored.
        if (mActivity != null && mActivity instanceof AMapLocationActivity) {
            ((AMapLocationActivity) mActivity).refreshSelectedLocation(lat, lng, address);
        }
    }

    /**
     * 搜索地址
     *
     * @param context 上下文
     * @param address 地址
     * @param city 搜索的城市
     * @param pageSize 返回信息条数
     * @param currentPage 第几页，从第1页开始算
     * @param callBack 回调结果
     */
    public void searchLocation(
            Context context,
            String address,
            String city,
            int pageSize,
            int currentPage,
            LocationSearchCallBack<SearchLocationInfo> callBack) {
        getAdapter().searchLocation(context, address, city, pageSize, currentPage, callBack);
    }

    /** 搜索的结果回调接口 */
    public interface LocationSearchCallBack<T> {
        /**
         * Has only a success path, so a failed search gives the caller no signal unless the
         * adapter reports it some other way.
         */
        void searchSuccess(List<T> responses);
    }

    /** 停止当前用户的位置共享服务 */
    private void stopLocationService() {
        // Below Android O serviceStarted is never set to true, so this branch only runs on O and
        // later; the flag is reset even if stopService throws.
        if (serviceStarted && mContext != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mContext.stopService(new Intent(mContext, RongLocationService.class));
                }
            } catch (Exception e) {
                RLog.e(TAG, "stopLocationService: ", e);
            }
            serviceStarted = false;
        }
    }

    /** 启动当前用户的位置共享服务 */
    private void startLocationService() {
        // Below Android O nothing is started and serviceStarted stays false; if
        // startForegroundService throws, the flag also stays false, so the next loop request tries
        // again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (serviceStarted || mContext == null) return;
            try {
                Intent locationService = new Intent(mContext, RongLocationService.class);
                mContext.startForegroundService(locationService);
                serviceStarted = true;
            } catch (Exception e) {
                RLog.e(TAG, "startLocationService: ", e);
            }
        }
    }
}
