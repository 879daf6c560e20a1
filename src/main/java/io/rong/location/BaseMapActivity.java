/*
 * Abstract base that forwards each activity callback to LocationSDKManager, along with the saved
 * state, activity results and permission results. Each call is tagged with the subclass's map
 * type, so the manager can tell screens apart. The create call goes to the manager after
 * super.onCreate. Start, resume, pause, stop, destroy, save-state and result calls go to the
 * manager before their super call. Permission results go to the manager after super.
 * getMapViewType is already called in onCreate, before the subclass's own onCreate body runs, so
 * it must not depend on fields that body sets.
 */
package io.rong.location;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.rong.common.rlog.RLog;
import io.rong.imkit.activity.RongBaseActivity;
import io.rong.location.api.LocationSDKManager;
import io.rong.location.api.MapViewType;

public abstract class BaseMapActivity extends RongBaseActivity {

    /**
     * Uses the runtime class, so the logs carry the subclass name.
     */
    private final String TAG = this.getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        RLog.d(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);

        LocationSDKManager.getInstance().onActivityCreate(getMapViewType(), this, savedInstanceState);

    }

    @Override
    protected void onStart() {
        RLog.d(TAG, "onStart: ");
        LocationSDKManager.getInstance().onActivityStart(getMapViewType(), this);
        super.onStart();
    }

    @Override
    protected void onResume() {
        RLog.d(TAG, "onResume: ");
        LocationSDKManager.getInstance().onActivityResume(getMapViewType(), this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        RLog.d(TAG, "onPause: ");
        LocationSDKManager.getInstance().onActivityPause(getMapViewType(), this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        RLog.d(TAG, "onStop: ");
        LocationSDKManager.getInstance().onActivityStop(getMapViewType(), this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        RLog.d(TAG, "onDestroy: ");
        LocationSDKManager.getInstance().onActivityDestroy(getMapViewType(), this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        RLog.d(TAG, "onSaveInstanceState: ");
        LocationSDKManager.getInstance().onActivitySaveInstanceState(getMapViewType(), this, outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        RLog.d(TAG, "onActivityResult: ");
        LocationSDKManager.getInstance().onActivityResult(getMapViewType(), this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Below API 21, neither super nor the manager receives the permission result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            LocationSDKManager.getInstance().onRequestPermissionsResult(getMapViewType(), this, requestCode, permissions, grantResults);
        }
    }

    /**
     * Called again on every forwarded callback; both subclasses return a fixed constant.
     */
    protected abstract MapViewType getMapViewType();
}
