/*
 * Shows one location from the "location" intent extra on a map. onCreate builds the layout and
 * title bar, then initMap attaches the map view from LocationSDKManager and asks it to draw a
 * marker for that message. BaseMapActivity forwards the lifecycle to the manager under the Preview
 * type, and onDestroy detaches the map view again.
 */
package io.rong.location;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import io.rong.common.rlog.RLog;
import io.rong.imlib.location.message.LocationMessage;
import io.rong.location.api.LocationSDKManager;
import io.rong.location.api.MapViewType;
import io.rong.locationKit.R;

public class AMapPreviewActivity extends BaseMapActivity {
    private final String TAG = AMapPreviewActivity.class.getCanonicalName();

    private LinearLayout mapContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rc_location_preview_activity);
        initStatusBar(io.rong.imkit.R.color.app_color_white);
        mTitleBar.setRightIconDrawableVisibility(false);
        mapContainer = findViewById(R.id.map_container);
        mTitleBar.setTitle(io.rong.imkit.R.string.rc_location_title);
        initMap();
    }

    private void initMap() {
        Intent intent = getIntent();
        // With no extra, the screen logs and finishes before any map view is attached;
        // mapContainer is already set by then, so onDestroy can still use it.
        LocationMessage locationMessage = intent.getParcelableExtra("location");
        if (locationMessage == null) {
            RLog.e(TAG, "location message is null, return directly!");
            finish();
            return;
        }
        mapContainer.addView(LocationSDKManager.getInstance().getMapView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        LocationSDKManager.getInstance().drawMarker(locationMessage);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // This runs after super.onDestroy has forwarded the destroy to the manager. It takes the
        // map view out of this container, because Android refuses to add a view that still has a
        // parent to another ViewGroup.
        mapContainer.removeAllViews();

    }

    @Override
    protected MapViewType getMapViewType() {
        return MapViewType.Preview;
    }
}
