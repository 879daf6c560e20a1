package io.rong.location;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imlib.location.message.LocationMessage;
import io.rong.location.api.LocationSDKManager;
import io.rong.location.api.MapViewType;
import io.rong.locationKit.R;

/**
 * Picks a place to send: a marker stays at the map's centre, and each time the camera stops the
 * adapter reverse-geocodes the centre and calls refreshSelectedLocation. Sending returns the
 * place to the caller as a LocationMessage in the extra "location".
 */
public class AMapLocationActivity extends BaseMapActivity {
    private ViewGroup mMapContainer;
    private TextView mAddressText;
    private double mLatitude;
    private double mLongitude;
    private String mPoi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rc_location_activity);
        initStatusBar(io.rong.imkit.R.color.app_color_white);
        mTitleBar.setTitle(io.rong.imkit.R.string.rc_location_title);
        mAddressText = findViewById(R.id.rc_location_address);
        findViewById(R.id.rc_location_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendLocation();
            }
        });
        mMapContainer = findViewById(R.id.map_container);
        View mapView = LocationSDKManager.getInstance().getMapView();
        mMapContainer.addView(mapView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The marker is pinned to the view's centre, so it is placed once the view has its size.
        mapView.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                LocationSDKManager.getInstance().getAdapter().addLocatedMarker(mLatitude, mLongitude, mPoi);
            }
        });
        LocationSDKManager.getInstance().updateMyLocation();
    }

    /** Called through LocationSDKManager with the reverse-geocoded centre of the map. */
    public void refreshSelectedLocation(double lat, double lng, String address) {
        mLatitude = lat;
        mLongitude = lng;
        mPoi = address;
        mAddressText.setText(address);
    }

    private void sendLocation() {
        String mapUrl = LocationSDKManager.getInstance().getAdapter().getMapUrl(mLatitude, mLongitude);
        LocationMessage message = LocationMessage.obtain(mLatitude, mLongitude, mPoi, Uri.parse(mapUrl));
        setResult(RESULT_OK, new Intent().putExtra("location", message));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapContainer.removeAllViews();
    }

    @Override
    protected MapViewType getMapViewType() {
        return MapViewType.Location;
    }
}
