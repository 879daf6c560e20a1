/*
 * Callback for each new position of the current user.
 */
package io.rong.location;

/** 当前用户的位置更新回调 */
public interface IMyLocationChangedListener {
    /**
     * Receives the location as produced by the engine's locating.
     */
    void onMyLocationChanged(RongMapLocationInfo locInfo);
}
