/*
 * Drives the location screens end to end from one JUnit method. Robolectric's paused main looper
 * is advanced by hand through idle, so each posted task, camera stop and search callback runs at a
 * known point before its result is read. State shared across steps lives in singletons:
 * LocationSDKManager's adapter and its single map view, LocationDelegate3D's bound conversation
 * and sharers, and the shadow location manager's fix. run sets up identity, permissions and
 * listeners, then calls runOnEngine twice. The helpers read markers and camera back through
 * whichever engine's MapView class the current adapter created.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.userinfo.RongUserInfoManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.location.message.LocationMessage;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.UserInfo;
import io.rong.location.AMapLocationActivity;
import io.rong.location.AMapPreviewActivity;
import io.rong.location.AMapRealTimeActivity;
import io.rong.location.IRealTimeLocationStateListener;
import io.rong.location.LocationDelegate3D;
import io.rong.location.LocationManager;
import io.rong.location.amap.AMap3DAdapter;
import io.rong.location.api.LocationSDKManager;
import io.rong.location.api.MapNearbyInfo;
import io.rong.location.api.SearchLocationInfo;
import io.rong.locationKit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The example host: plays the IM app's part under Robolectric (signs a user in, binds a
 * conversation, gives the device a position, opens each screen with its intent, calls the public
 * search calls) and prints what came back, screen by screen, on the 2D and then the 3D engine.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * The Robolectric application, used as the context for intents, permissions and system
     * services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The single ordering matters: identity, permissions and the state listener are in place
     * before any screen opens.
     */
    @Test
    public void run() {
        // Sets the current user id before any sharing screen is opened.
        RongIMClient.getInstance().setCurrentUserId("alice");
        // Seeds the user-info cache for one participant with a local avatar URI, so that
        // participant's details are already cached.
        RongUserInfoManager.getInstance().refreshUserInfoCache(new UserInfo("bob", Uri.parse("file:///avatars/bob.png")));
        // Background location is granted along with fine location because sharing keeps taking
        // positions while its screen is hidden.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Without this the shadow location manager reports location as off.
        shadowOf(locationManager()).setLocationEnabled(true);
        // Registered before any conversation is bound, so every join and quit in the sharing steps
        // reaches the host listener.
        LocationDelegate3D.getInstance().setRealTimeLocationStateListener(new IRealTimeLocationStateListener() {
            @Override
            public void onParticipantChanged(List<String> participants) {
                print("  host hears sharers " + participants);
            }

            @Override
            public void onErrorException() {
                print("  host hears an error");
            }
        });

        // The map mode picks the default adapter; a custom adapter overrides it.
        LocationManager.getInstance().setMapMode(LocationManager.MapMode.Map_2D);
        // First pass: setMapMode ran before the adapter's first use, so this pass uses the 2D
        // default adapter.
        runOnEngine();
        // A custom adapter replaces the default, so the second pass runs on the 3D engine although
        // the mode is still 2D.
        LocationSDKManager.getInstance().setCustomAdapter(new AMap3DAdapter());
        runOnEngine();
    }

    private void runOnEngine() {
        // Labels each pass with the adapter's class, for example AMap2DAdapter on the first pass.
        print("== engine " + LocationSDKManager.getInstance().getAdapter().getClass().getSimpleName());

        // The preview screen reads the place from the "location" extra; the map image URI is left
        // null.
        Intent preview = new Intent(app, AMapPreviewActivity.class)
                .putExtra("location", LocationMessage.obtain(39.903740, 116.397827, "天安门广场", null));
        // setup drives create, start and resume, so the map view is attached by the time it
        // returns.
        ActivityController<AMapPreviewActivity> previewScreen = Robolectric.buildActivity(AMapPreviewActivity.class, preview).setup();
        // Duration.ZERO runs only tasks already due, without moving the looper clock.
        idle(Duration.ZERO);
        // Reads the info window as the map view's first child, as a TextView.
        print("preview: markers " + markers() + ", info window '"
                + ((TextView) ((ViewGroup) mapView()).getChildAt(0)).getText() + "', camera " + camera());
        // The screen is torn down before the next one opens, because a view can have only one
        // parent and the next screen adds the same map view to its own container.
        previewScreen.pause().stop().destroy();

        // The fix is set before the pick screen opens, because that screen's onCreate asks for the
        // device position.
        devicePosition(39.903740, 116.397827);
        ActivityController<AMapLocationActivity> pickScreen = Robolectric.buildActivity(AMapLocationActivity.class).setup();
        // Runs the task the pick screen posted on the map view, which places the centre marker.
        idle(Duration.ZERO);
        AMapLocationActivity pick = pickScreen.get();
        print("pick: device fix, camera " + camera() + ", address '" + address(pick) + "'");
        // Presses at (500, 500) and lifts at (1295, 514), so the camera moves and the centre is
        // geocoded again.
        drag(795, 14);
        print("pick: after a drag, camera " + camera() + ", address '" + address(pick) + "'");
        // Moves the camera from code instead of by touch; the 300 ms idle lets tasks the move
        // schedules with a delay run before the camera is read.
        LocationSDKManager.getInstance().getAdapter().locateToCoordinates(39.916345, 116.397155);
        idle(Duration.ofMillis(300));
        print("pick: locateToCoordinates, camera " + camera() + ", markers " + markers() + ", address '" + address(pick) + "'");
        // A one-pixel drag, to show what the address reads after the smallest move.
        drag(1, 1);
        print("pick: after a drag, address '" + address(pick) + "'");
        // The click runs sendLocation, which sets the result intent and finishes the screen.
        pick.findViewById(R.id.rc_location_send).performClick();
        // The result is read from the shadow, because finish does not hand it to a caller here.
        LocationMessage sent = shadowOf(pick).getResultIntent().getParcelableExtra("location");
        print("pick: sent lat " + sent.getLat() + ", lng " + sent.getLng() + ", poi '" + sent.getPoi() + "'");
        print("pick: map url " + sent.getImgUri());
        pickScreen.pause().stop().destroy();

        // The indices read below assume the three callbacks fire in the order the calls were made.
        List<String> answers = new ArrayList<>();
        LocationSDKManager.getInstance().searchLocation(app, "大街", "北京", 10, 1, results -> answers.add(describe(results)));
        LocationSDKManager.getInstance().searchLocation(app, "没有这个地方", "北京", 10, 1, results -> answers.add(describe(results)));
        // A built but not set-up activity is enough as the context for the nearby search.
        LocationSDKManager.getInstance().getAdapter().searchNearbyInfo(Robolectric.buildActivity(Activity.class).get(),
                "我的位置", 39.903740, 116.397827, 3, 1, results -> answers.add(describe(results)));
        // The searches answer on the main looper, so nothing is in the list until this idle.
        idle(Duration.ZERO);
        print("search: '大街' in 北京: " + answers.get(0));
        print("search: '没有这个地方': " + answers.get(1));
        print("search: nearby page 1: " + answers.get(2));

        // Binding first subscribes LocationDelegate3D to the conversation's events, so the
        // location, join and quit deliveries below reach the sharing screen.
        LocationDelegate3D.getInstance().bindConversation(ConversationType.GROUP, "team");
        Intent live = new Intent(app, AMapRealTimeActivity.class)
                .putStringArrayListExtra("participants", new ArrayList<>(Arrays.asList("bob", "carol", "bob")));
        ActivityController<AMapRealTimeActivity> liveScreen = Robolectric.buildActivity(AMapRealTimeActivity.class, live).setup();
        idle(Duration.ZERO);
        AMapRealTimeActivity sharing = liveScreen.get();
        print("sharing: " + sharing(sharing) + ", markers " + markers());
        // Robolectric records started services, and this takes the oldest one not yet taken.
        print("sharing: service started " + shadowOf(app).getNextStartedService().getComponent().getShortClassName());
        devicePosition(39.904500, 116.398000);
        // Advances the clock 3 s so the repeating position work, scheduled with a delay, runs and
        // the moved fix reaches the map.
        idle(Duration.ofSeconds(3));
        print("sharing: 3 s later, this device moved, markers " + markers());
        // Location events for the bound conversation; LocationDelegate3D hands them to the sharing
        // screen's listener.
        RongIMClient.getInstance().deliverLocation(ConversationType.GROUP, "team", 39.914140, 116.410900, "bob");
        RongIMClient.getInstance().deliverLocation(ConversationType.GROUP, "team", 39.902780, 116.427160, "carol");
        idle(Duration.ZERO);
        print("sharing: bob and carol moved, markers " + markers());
        // onParticipantsJoin adds the id to the sharers and tells both the screen and the host
        // listener, so the host prints the new list.
        RongIMClient.getInstance().deliverJoin(ConversationType.GROUP, "team", "dave");
        idle(Duration.ZERO);
        // Counts markers by splitting on "), ". Every entry ends in ")", so "a (1,2), b (3,4)"
        // splits into 2.
        print("sharing: dave joined, " + sharing(sharing) + ", markers " + markers().split("\\), ").length);
        RongIMClient.getInstance().deliverQuit(ConversationType.GROUP, "team", "carol");
        idle(Duration.ZERO);
        print("sharing: carol quit, " + sharing(sharing) + ", markers " + markers().split("\\), ").length);
        // A single position request, outside the loop.
        LocationSDKManager.getInstance().updateMyLocation();
        idle(Duration.ZERO);
        // getLastLatLng returns whatever updateLastLatLng stored last; it is null before the first
        // store.
        print("sharing: my position once, cached " + LocationDelegate3D.getInstance().getLastLatLng().getLat()
                + "," + LocationDelegate3D.getInstance().getLastLatLng().getLng());
        // Closing first asks for confirmation in a dialog; only the positive button goes on to
        // leave the sharing.
        sharing.findViewById(R.id.rc_toolbar_close).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
        // Reads the sharers after the confirmed close, which leads to quitLocationSharing clearing
        // them.
        print("sharing: closed after confirming: finishing " + sharing.isFinishing()
                + ", sharers " + LocationDelegate3D.getInstance().getAllSharingUsers());
        // Pairs with the started-service check: the service started for the loop is the one
        // stopped.
        print("sharing: service stopped " + shadowOf(app).getNextStoppedService().getComponent().getShortClassName());
        liveScreen.pause().stop().destroy();
    }

    private static void print(String line) {
        System.out.println(line);
    }

    /**
     * idleFor moves the paused main looper's clock forward by the duration and runs every task
     * that becomes due.
     */
    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Fully qualified because io.rong.location.LocationManager is imported under the same simple
     * name.
     */
    private android.location.LocationManager locationManager() {
        return (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Builds a GPS fix stamped with the current time and pushes it through the shadow location
     * manager.
     */
    private void devicePosition(double lat, double lng) {
        Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(fix);
    }

    /**
     * Each screen and each helper gets this one view from LocationSDKManager.
     */
    private static View mapView() {
        return LocationSDKManager.getInstance().getMapView();
    }

    /** A finger dragging the map by (dx, dy) pixels. */
    private static void drag(float dx, float dy) {
        // Only DOWN and UP are sent, 50 ms apart, with no MOVE events between them; the idle then
        // lets the camera-stop handling run.
        mapView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 500, 0));
        mapView().dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 500 + dx, 500 + dy, 0));
        idle(Duration.ZERO);
    }

    /**
     * Reads the address label the pick screen fills in refreshSelectedLocation.
     */
    private static String address(Activity screen) {
        return ((TextView) screen.findViewById(R.id.rc_location_address)).getText().toString();
    }

    /**
     * Reports the number of avatar views in the bar and the sharers' text, e.g. "avatars 2, text
     * '...'".
     */
    private static String sharing(Activity screen) {
        return "avatars " + ((ViewGroup) screen.findViewById(R.id.rc_user_icons)).getChildCount()
                + ", text '" + ((TextView) screen.findViewById(R.id.rc_user_text)).getText() + "'";
    }

    /**
     * Formats a result list as its size, then one entry per result. For example, two results give
     * "2 [A (checked) [addr] 39.9,116.3, B [addr2] 39.8,116.4]".
     */
    private static String describe(List<? extends SearchLocationInfo> results) {
        List<String> lines = new ArrayList<>();
        for (SearchLocationInfo info : results) {
            // Only nearby results can carry the checked mark; plain search results never do.
            String checked = info instanceof MapNearbyInfo && ((MapNearbyInfo) info).isChecked() ? " (checked)" : "";
            lines.add(info.getName() + checked + " [" + info.getAddress() + "] " + info.getLatitude() + "," + info.getLongitude());
        }
        return results.size() + " " + lines;
    }

    /** Title and position of each marker, on either engine's map. */
    private static String markers() {
        List<String> out = new ArrayList<>();
        View view = mapView();
        // The 3D and 2D engines use separate class trees, so each branch casts to its own MapView,
        // Marker and LatLng.
        if (view instanceof com.amap.api.maps.MapView) {
            for (com.amap.api.maps.model.Marker marker : ((com.amap.api.maps.MapView) view).getMap().getMapScreenMarkers()) {
                com.amap.api.maps.model.LatLng at = marker.getPosition();
                // A marker with no title gets no prefix, and one not yet placed prints "(no
                // position yet)" instead of failing on a null position.
                out.add((marker.getTitle() == null ? "" : marker.getTitle() + " ") + (at == null ? "(no position yet)" : "(" + at.latitude + "," + at.longitude + ")"));
            }
        } else {
            for (com.amap.api.maps2d.model.Marker marker : ((com.amap.api.maps2d.MapView) view).getMap().getMapScreenMarkers()) {
                com.amap.api.maps2d.model.LatLng at = marker.getPosition();
                out.add((marker.getTitle() == null ? "" : marker.getTitle() + " ") + (at == null ? "(no position yet)" : "(" + at.latitude + "," + at.longitude + ")"));
            }
        }
        // With no markers the result is an empty string.
        return String.join(", ", out);
    }

    /**
     * Reads the camera target and zoom from whichever engine's map is current, e.g.
     * "39.90374,116.397827 zoom 17.0".
     */
    private static String camera() {
        View view = mapView();
        if (view instanceof com.amap.api.maps.MapView) {
            com.amap.api.maps.model.CameraPosition camera = ((com.amap.api.maps.MapView) view).getMap().getCameraPosition();
            return camera.target.latitude + "," + camera.target.longitude + " zoom " + camera.zoom;
        }
        com.amap.api.maps2d.model.CameraPosition camera = ((com.amap.api.maps2d.MapView) view).getMap().getCameraPosition();
        return camera.target.latitude + "," + camera.target.longitude + " zoom " + camera.zoom;
    }
}
