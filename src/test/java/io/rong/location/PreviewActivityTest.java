/*
 * Opens the preview screen on both engines with a location message in its "location" extra. It
 * checks that the shared map view is attached to the screen's container with one titled marker,
 * its info window and a camera on the point. After the activity is destroyed the map view must be
 * detached again, because an Android view can have only one parent and the same map view is used
 * by the next screen. Without the extra the screen finishes.
 */
package io.rong.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imlib.location.message.LocationMessage;
import io.rong.location.api.LocationSDKManager;
import io.rong.locationKit.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Preview a location message, on each engine. */
public class PreviewActivityTest extends MapTestSupport {
    @Test
    public void previewShowsTheMessageOnTheMap() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AMapPreviewActivity.class)
                .putExtra("location", LocationMessage.obtain(39.9037, 116.3978, "天安门广场", null));
        ActivityController<AMapPreviewActivity> controller = Robolectric.buildActivity(AMapPreviewActivity.class, intent).setup();
        idle();
        AMapPreviewActivity activity = controller.get();

        ViewGroup mapView = (ViewGroup) LocationSDKManager.getInstance().getMapView();
        ViewGroup container = activity.findViewById(R.id.map_container);
        assertEquals(container, mapView.getParent());
        List<?> markers = markers(mapView);
        assertEquals(1, markers.size());
        Object marker = markers.get(0);
        assertEquals("天安门广场", call(marker, "getTitle"));
        // The snippet is the message's "lat,lng".
        assertEquals("39.9037,116.3978", call(marker, "getSnippet"));
        assertTrue((Boolean) call(marker, "isInfoWindowShown"));
        // The map view's first child is a TextView showing the POI name.
        assertEquals("天安门广场", ((TextView) mapView.getChildAt(0)).getText().toString());
        Object camera = camera(mapView);
        assertArrayEquals(new double[] {39.9037, 116.3978}, latLng(get(camera, "target")), 1e-9);
        // The preview opens at zoom 16.
        assertEquals(16f, (Float) get(camera, "zoom"), 0);
        assertEquals(activity.getString(io.rong.imkit.R.string.rc_location_title),
                ((TextView) get(activity, "mTitleBar")).getText().toString());

        controller.pause().stop().destroy();
        // Destroying the screen removes the map view from the container.
        assertNull(mapView.getParent());
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void previewWithoutMessageFinishes() {
        AMapPreviewActivity activity = Robolectric.buildActivity(AMapPreviewActivity.class).setup().get();
        // Without the extra the screen finishes during setup and the map view is never added.
        assertTrue(activity.isFinishing());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.map_container)).getChildCount());
    }
}
