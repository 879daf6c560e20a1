/*
 * Drives the place-picking screen through Robolectric on both map engines, which the inherited
 * parameterised runner supplies, and checks the camera, the centre marker, the reverse-geocoded
 * address and the message handed back on send. The helpers read the shared map view and adapter
 * from the LocationSDKManager singleton, so they are only meaningful after start() has set the
 * activity up. dragCentreTo turns a target coordinate into a synthetic touch drag and then drains
 * the main looper, so each assertion after it sees the settled camera and address.
 */
package io.rong.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import io.rong.imlib.location.message.LocationMessage;
import io.rong.location.api.LocationAdapter;
import io.rong.location.api.LocationSDKManager;
import io.rong.locationKit.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** Pick a place to send, on each engine. */
public class LocationActivityTest extends MapTestSupport {
    /**
     * Set by start() and read by address() and send(), so start() must run first in every test
     * that uses them.
     */
    private AMapLocationActivity activity;

    private void start() {
        activity = Robolectric.buildActivity(AMapLocationActivity.class).setup().get();
        // Drains the main looper so that anything setup posted to the main thread has run before
        // the first assertion.
        idle();
    }

    private static View mapView() {
        return LocationSDKManager.getInstance().getMapView();
    }

    private static LocationAdapter<?> adapter() {
        return LocationSDKManager.getInstance().getAdapter();
    }

    private String address() {
        return ((TextView) activity.findViewById(R.id.rc_location_address)).getText().toString();
    }

    private static double[] cameraTarget() {
        return latLng(get(camera(mapView()), "target"));
    }

    /** A finger drag that brings the point (lat, lng) under the centre of the map. */
    private static void dragCentreTo(double lat, double lng) {
        double[] centre = cameraTarget();
        // Web Mercator scale: the world is 256·2^zoom pixels wide, so one pixel spans
        // 360/(256·2^zoom) degrees; at zoom 17 that is 360/33,554,432 ≈ 1.07e-5 degrees. The same
        // figure is used for latitude.
        double degreesPerPixel = 360 / (256 * Math.pow(2, (Float) get(camera(mapView()), "zoom")));
        // Dragging the finger right pulls the map right, so a target west of the centre needs a
        // positive dx; e.g. 116.397827 to 116.38929 is 0.008537 degrees, about 796 px at zoom 17.
        float dx = (float) ((centre[1] - lng) / degreesPerPixel);
        // Screen y grows downward, so a target north of the centre needs a downward drag and a
        // positive dy.
        float dy = (float) ((lat - centre[0]) / degreesPerPixel);
        // Only a down at (100,100) and an up offset by (dx,dy) 50 ms later are sent, with no move
        // events between them.
        mapView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        mapView().dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
        idle();
    }

    private LocationMessage send() {
        activity.findViewById(R.id.rc_location_send).performClick();
        // Sending must finish the screen with RESULT_OK, and the message travels in the "location"
        // extra.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getParcelableExtra("location");
    }

    @Test
    public void pickingAPlaceShowsItsAddressAndSendsIt() {
        devicePosition(39.90374, 116.397827);
        start();

        // With a GPS fix present, the camera opens exactly on it.
        assertArrayEquals(new double[] {39.90374, 116.397827}, cameraTarget(), 1e-9);
        assertEquals("东长安街", address());
        Object marker = markers(mapView()).get(0);
        assertTrue(mapView().getWidth() > 0);
        // The marker sits on the centre pixel of the map, so it marks the camera target; the width
        // check makes sure the halved sizes are not a trivial 0,0.
        assertEquals(new Point(mapView().getWidth() / 2, mapView().getHeight() / 2), call(marker, "getPositionByPixels"));
        assertArrayEquals(cameraTarget(), latLng(call(marker, "getPosition")), 1e-9);

        // Panning the map geocodes the new centre again.
        dragCentreTo(39.90389, 116.38929);
        assertEquals("西长安街2号", address());

        LocationMessage message = send();
        // The sent coordinates are the camera target, and the image URI is the adapter's static
        // map for that same point.
        double[] centre = cameraTarget();
        assertEquals(centre[0], message.getLat(), 1e-9);
        assertEquals(centre[1], message.getLng(), 1e-9);
        assertEquals("西长安街2号", message.getPoi());
        assertEquals(adapter().getMapUrl(centre[0], centre[1]), message.getImgUri().toString());
    }

    @Test
    public void locateToCoordinatesMovesCameraAndMarkerWithoutGeocoding() {
        devicePosition(39.90374, 116.397827);
        start();

        // A programmatic move shifts the camera and the marker, but the address keeps its earlier
        // reverse-geocoded value.
        adapter().locateToCoordinates(39.916345, 116.397155);
        idle();
        assertArrayEquals(new double[] {39.916345, 116.397155}, cameraTarget(), 1e-9);
        Object marker = markers(mapView()).get(0);
        assertArrayEquals(new double[] {39.916345, 116.397155}, latLng(call(marker, "getPosition")), 1e-9);
        assertEquals("东长安街", address());

        // The 300 ms wait lets the programmatic move run out before the touch; a zero-length drag
        // onto the same point then gets that point geocoded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        dragCentreTo(39.916345, 116.397155);
        assertEquals("景山前街4号", address());
    }

    @Test
    public void aTouchThatStopsLocateToCoordinatesLeavesThePanGeocoded() {
        devicePosition(39.90374, 116.397827);
        start();

        adapter().locateToCoordinates(39.916345, 116.397155);
        // There is no idle between the two calls, so the drag arrives while the programmatic move
        // is still pending, and the dragged-to point is what the camera shows and what gets
        // geocoded.
        dragCentreTo(39.90389, 116.38929);
        assertArrayEquals(new double[] {39.90389, 116.38929}, cameraTarget(), 1e-6);
        assertEquals("西长安街2号", address());
    }

    @Test
    public void withoutTheSearchServiceTheScreenStillOpensAndPans() {
        // Points the places data at a file that does not exist, so no search service is available;
        // the property is cleared in finally so later tests in the same JVM see the default.
        System.setProperty("amap.places", "no-such-places.tsv");
        try {
            devicePosition(39.90374, 116.397827);
            start();
            dragCentreTo(39.90389, 116.38929);
            assertArrayEquals(new double[] {39.90389, 116.38929}, cameraTarget(), 1e-6);
            // With no search service the address is empty rather than the screen failing.
            assertEquals("", address());
        } finally {
            System.clearProperty("amap.places");
        }
    }

    @Test
    public void withoutAFixTheScreenStaysUsable() {
        // There is no devicePosition call, so there is no fix and the address starts empty.
        start();
        assertEquals("", address());

        adapter().locateToCoordinates(39.90374, 116.397827);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        dragCentreTo(39.90374, 116.397827);
        assertEquals("东长安街", send().getPoi());
    }

    @Test
    public void mapUrlIsTheStaticMapOfThePointLongitudeFirst() {
        String url = adapter().getMapUrl(39.9, 116.4);
        // The static map URL lists longitude before latitude, e.g. (39.9, 116.4) becomes
        // location=116.4,39.9, for both the centre and the marker.
        assertTrue(url, url.startsWith("http://restapi.amap.com/v3/staticmap?location=116.4,39.9&zoom=16&scale=2&size=408*240"));
        assertTrue(url, url.contains("&markers=mid,,A:116.4,39.9&key="));
    }
}
