package io.rong.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import io.rong.imlib.location.message.LocationMessage;
import io.rong.location.api.LocationSDKManager;
import io.rong.locationKit.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Collection;
import java.util.List;

/** Job 1 (preview a location message) on each engine. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PreviewActivityTest {
    private final LocationManager.MapMode mode;

    public PreviewActivityTest(LocationManager.MapMode mode) {
        this.mode = mode;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> engines() {
        return MapTestSupport.engines();
    }

    @Before
    public void setUp() {
        MapTestSupport.freshProcess(mode);
    }

    @Test
    public void previewShowsTheMessageOnTheMap() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AMapPreviewActivity.class)
                .putExtra("location", LocationMessage.obtain(39.9037, 116.3978, "天安门广场", null));
        ActivityController<AMapPreviewActivity> controller = Robolectric.buildActivity(AMapPreviewActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AMapPreviewActivity activity = controller.get();

        ViewGroup mapView = (ViewGroup) LocationSDKManager.getInstance().getMapView();
        ViewGroup container = activity.findViewById(R.id.map_container);
        assertEquals(container, mapView.getParent());
        Object map = mapView.getClass().getMethod("getMap").invoke(mapView);
        List<?> markers = (List<?>) map.getClass().getMethod("getMapScreenMarkers").invoke(map);
        assertEquals(1, markers.size());
        Object marker = markers.get(0);
        assertEquals("天安门广场", call(marker, "getTitle"));
        assertEquals("39.9037,116.3978", call(marker, "getSnippet"));
        assertTrue((Boolean) call(marker, "isInfoWindowShown"));
        TextView infoWindow = (TextView) mapView.getChildAt(0);
        assertEquals("天安门广场", infoWindow.getText().toString());
        Object camera = call(map, "getCameraPosition");
        Object target = camera.getClass().getField("target").get(camera);
        assertEquals(39.9037, target.getClass().getField("latitude").getDouble(target), 1e-9);
        assertEquals(116.3978, target.getClass().getField("longitude").getDouble(target), 1e-9);
        assertEquals(16f, camera.getClass().getField("zoom").getFloat(camera), 0);
        String title = ((TextView) getField(activity, "mTitleBar")).getText().toString();
        assertEquals(activity.getString(io.rong.imkit.R.string.rc_location_title), title);

        controller.pause().stop().destroy();
        assertNull(mapView.getParent());
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void previewWithoutMessageFinishes() {
        AMapPreviewActivity activity = Robolectric.buildActivity(AMapPreviewActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.map_container)).getChildCount());
    }

    static Object call(Object target, String method) throws Exception {
        return target.getClass().getMethod(method).invoke(target);
    }

    static View getField(Object target, String name) throws Exception {
        Class<?> type = target.getClass();
        while (true) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (View) field.get(target);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
    }
}
