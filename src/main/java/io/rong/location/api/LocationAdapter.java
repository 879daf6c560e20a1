package io.rong.location.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.location.RealTimeLocationType;
import io.rong.imlib.location.message.LocationMessage;
import io.rong.imlib.model.UserInfo;
import io.rong.location.RongMapLocationInfo;

import java.util.List;

/**
 * 对外接口类
 *
 * @param <Mv> 地图view的class
 */
public abstract class LocationAdapter<Mv extends View> {
    /**
     * Every lifecycle hook and searchNearbyInfo has an empty default, so an adapter overrides only
     * what its map needs, while the abstract methods must all be implemented. LocationSDKManager
     * forwards each Activity callback to whichever adapter getAdapter returns. viewType tells the
     * adapter which page is calling, because one adapter serves both the chat map page and the
     * send page. The default searchNearbyInfo never invokes its callback, so a caller waiting on
     * it gets no result unless a subclass overrides it. For both search methods, currentPage
     * counts from 1, so pageSize 20 with currentPage 2 asks for results 21 to 40.
     */
    private static final String TAG = "BaseLocationAdapter";

    /**
     * 获取地图对应的view
     *
     * @return
     */
    public abstract Mv getMapView();

    /**
     * 添加marker
     *
     * @param message 位置消息
     */
    public abstract void drawMarker(LocationMessage message);

    /**
     * 在{@link android.app.Activity#onCreate(Bundle)} 执行
     *
     * @param viewType 地图的viewType: 会话页面点开的地图页面，选择页面为MapViewType#SendChatPage
     * @param activity
     * @param bundle
     */
    public void onActivityCreate(MapViewType viewType, Activity activity, Bundle bundle) {

    }

    /**
     * {@link android.app.Activity#onStart()} 执行
     *
     * @param viewType
     * @param activity
     */
    public void onActivityStart(MapViewType viewType, Activity activity) {

    }

    /**
     * {@link android.app.Activity#onResume()} 执行
     *
     * @param viewType
     * @param activity
     */
    public void onActivityResume(MapViewType viewType, Activity activity) {

    }

    /**
     * {@link android.app.Activity#onPause()} 执行
     *
     * @param viewType
     * @param activity
     */
    public void onActivityPause(MapViewType viewType, Activity activity) {

    }

    /**
     * {@link android.app.Activity#onStop()} 执行
     *
     * @param viewType
     * @param activity
     */
    public void onActivityStop(MapViewType viewType, Activity activity) {

    }

    /**
     * {@link android.app.Activity#onDestroy()} 执行
     *
     * @param viewType
     * @param activity
     */
    public void onActivityDestroy(MapViewType viewType, Activity activity) {

    }

    /**
     * {@link android.app.Activity#onSaveInstanceState(Bundle)} 执行
     *
     * @param viewType
     * @param activity
     * @param bundle
     */
    public void onActivitySaveInstanceState(MapViewType viewType, Activity activity, Bundle bundle) {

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

    }

    /**
     * 地图检索地址
     *
     * @param context
     * @param address
     * @param city
     * @param pageSize
     * @param currentPage
     * @param callBack
     */
    public abstract void searchLocation(
            Context context,
            String address,
            String city,
            int pageSize,
            int currentPage,
            LocationSDKManager.LocationSearchCallBack<SearchLocationInfo> callBack);

    /** 根据传入的经纬度，移动聚焦到对应位置 */
    public abstract void locateToCoordinates(double lat, double lng);

    /**
     * 搜索地址附近的位置
     *
     * @param context 上下文
     * @param address 地址
     * @param lat 纬度
     * @param lng 经度
     * @param pageSize 返回信息条数
     * @param currentPage 第几页，从第1页开始算
     * @param callBack 回调结果
     */
    public void searchNearbyInfo(
            Activity context,
            String address,
            double lat,
            double lng,
            int pageSize,
            int currentPage,
            LocationSDKManager.LocationSearchCallBack<MapNearbyInfo> callBack) {}

    /**
     * 获取地图的截图
     *
     * @param lat
     * @param lng
     * @return
     */
    public abstract String getMapUrl(double lat, double lng);

    /**
     * 根据位置添加marker
     *
     * @param lat
     * @param lng
     * @param avatarUrl
     */
    public abstract void addLocatedMarker(double lat, double lng, String avatarUrl);

    /**
     * 刷新我方位置一次并获取回调
     *
     * @param callback
     */
    public abstract void updateMyLocationOnce(
            RongIMClient.ResultCallback<RongMapLocationInfo> callback);

    /**
     * 刷新我方位置，并轮询刷新
     *
     * @param callback
     */
    public abstract void updateMyLocationLooper(
            long spaceSecond, RongIMClient.ResultCallback<RongMapLocationInfo> callback);

    /** 停止获取我方位置 */
    public abstract void stopUpdateMyLocation();

    /**
     * 刷新选择的经纬度
     *
     * @param lat
     * @param lng
     * @param address
     */
    public void refreshSelectedLocation(double lat, double lng, String address) {
        // This goes through the shared manager instead of touching a view directly. The manager
        // forwards it only while its stored Activity is an AMapLocationActivity. Before
        // onActivityCreate, after onActivityDestroy, or on any other Activity the call does
        // nothing. An override that skips this call must refresh the selection page itself.
        LocationSDKManager.getInstance().refreshSelectedLocation(lat, lng, address);
    }

    /**
     * 更新实时位置共享中其他人的位置，以及信息
     *
     * @param lat 其他人的位置lat
     * @param lng 其他人的位置lng
     * @param label 需要显示的随机用户id
     */
    public abstract void updateParticipantMarker(double lat, double lng, String label);

    /**
     * 初始化实时位置共享中的用户信息
     *
     * @param userIds
     */
    public abstract void initRealTimeUserInfo(List<String> userIds);

    /**
     * 更新实时位置共享中的用户信息
     *
     * @param info
     */
    public abstract void updateRealTimeUserInfo(UserInfo info);

    /**
     * 添加实时位置共享中的用户
     *
     * @param userId
     */
    public abstract void addRealTimeUser(String userId);

    /**
     * 移出实时位置共享中的用户
     *
     * @param userId
     */
    public abstract void removeRealTimeUser(String userId);

    /**
     * 获取实时位置共享中用户的头像
     *
     * @param userId
     * @return
     */
    public abstract View getRealTimeUserAvatar(String userId);

    /**
     * 实时位置共享时使用的经纬度坐标系
     *
     * @return
     */
    public abstract RealTimeLocationType getCoordType();
}
