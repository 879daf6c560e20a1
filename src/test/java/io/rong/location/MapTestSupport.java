/*
 * Base class for the engine tests. The parameterised runner instantiates each subclass twice, once
 * with the 2D and once with the 3D map mode, and before every test it resets process-wide
 * singletons by reflection so that no state leaks between runs. It also feeds fixes to
 * Robolectric's shadow LocationManager. It reads engine-specific map objects by reflection, so the
 * same assertions work on either engine's classes. get, set and call turn reflection failures into
 * AssertionError, so a renamed member fails the test instead of passing silently.
 */
package io.rong.location;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import io.rong.imkit.userinfo.RongUserInfoManager;
import io.rong.imlib.RongIMClient;
import io.rong.location.api.LocationSDKManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs a test on each engine, each run as in a fresh process: the singletons put back, "me"
 * signed in, location on and granted. Also plays the device, and reads either engine's map.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class MapTestSupport {
    /**
     * The user id signed in before each test; the sharing tests expect it among the participants.
     */
    static final String ME = "me";

    @ParameterizedRobolectricTestRunner.Parameter
    public LocationManager.MapMode mode;

    /**
     * The name "{0}" labels each run with its MapMode.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> engines() {
        return Arrays.asList(new Object[] {LocationManager.MapMode.Map_2D}, new Object[] {LocationManager.MapMode.Map_3D});
    }

    @Before
    public void setUpFreshProcess() {
        freshProcess(mode);
    }

    static void freshProcess(LocationManager.MapMode mode) {
        // Both adapters, the activity reference and the service flag are cleared so that nothing
        // from the previous run's engine is reused.
        LocationSDKManager manager = LocationSDKManager.getInstance();
        set(manager, "customAdapter", null);
        set(manager, "defaultAdapter", null);
        set(manager, "mActivity", null);
        set(manager, "serviceStarted", false);
        LocationDelegate3D delegate = LocationDelegate3D.getInstance();
        // The delegate's bound conversation, listeners and cached location are nulled. The
        // sharing-user set, the client's listener map and the user cache are emptied in place, so
        // each field keeps its own collection.
        for (String field : new String[] {"mConversationType", "mTargetId", "mLocationChangedListener",
                "mMyLocationChangedListener", "mRealTimeLocationStateListener", "mLastLocation"}) {
            set(delegate, field, null);
        }
        ((Set<?>) get(delegate, "mSharingUsers")).clear();
        ((Map<?, ?>) get(RongIMClient.getInstance(), "listeners")).clear();
        ((Map<?, ?>) get(RongUserInfoManager.getInstance(), "users")).clear();
        // The signed-in user, the map mode, all three location permissions and enabled location
        // services form the default each test starts from; individual tests override one piece of
        // it.
        RongIMClient.getInstance().setCurrentUserId(ME);
        LocationManager.getInstance().setMapMode(mode);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(locationManager()).setLocationEnabled(true);
    }

    /** Runs what the main thread has due now. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static android.location.LocationManager locationManager() {
        Context context = RuntimeEnvironment.getApplication();
        return (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The device's position, as its GPS reports it. */
    static void devicePosition(double lat, double lng) {
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
    }

    static Object call(Object target, String method) {
        try {
            // getMethod finds only public no-argument methods, inherited ones included.
            return target.getClass().getMethod(method).invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Latitude and longitude of a LatLng of either engine. */
    static double[] latLng(Object latLng) {
        // Field.get boxes double fields, hence the Double casts.
        return new double[] {(Double) get(latLng, "latitude"), (Double) get(latLng, "longitude")};
    }

    static List<?> markers(Object mapView) {
        // Goes through the view's getMap() to reach its markers.
        return (List<?>) call(call(mapView, "getMap"), "getMapScreenMarkers");
    }

    static Object camera(Object mapView) {
        return call(call(mapView, "getMap"), "getCameraPosition");
    }

    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            // Walks up the class chain so that fields declared in a superclass are found; past
            // Object the NoSuchFieldException propagates.
            if (type.getSuperclass() == null) {
                throw e;
            }
            return field(type.getSuperclass(), name);
        }
    }
}
