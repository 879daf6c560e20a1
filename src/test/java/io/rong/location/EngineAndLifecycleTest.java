/*
 * Two checks on LocationSDKManager's adapter. The first shows the map mode decides which default
 * adapter class is built, and a custom adapter is returned in its place. The second wraps the 3D
 * adapter in a recorder and drives a preview screen through its whole life, then compares the
 * recorded calls with the exact expected sequence. Both rely on MapTestSupport.freshProcess giving
 * a state where the default adapter is built again from the mode it is given.
 */
package io.rong.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.rong.imlib.location.message.LocationMessage;
import io.rong.location.amap.AMap2DAdapter;
import io.rong.location.amap.AMap3DAdapter;
import io.rong.location.api.LocationSDKManager;
import io.rong.location.api.MapViewType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The engine choice and the lifecycle forwarding. */
@RunWith(RobolectricTestRunner.class)
public class EngineAndLifecycleTest {

    /** The 3D adapter, noting each lifecycle call that reaches it. */
    static class RecordingAdapter extends AMap3DAdapter {
        /**
         * One entry per call, as screen type plus event, e.g. "Preview create"; the enum's name
         * supplies the type.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onActivityCreate(MapViewType type, Activity activity, Bundle bundle) {
            // Recorded before super, so the list shows call order.
            calls.add(type + " create");
            super.onActivityCreate(type, activity, bundle);
        }

        @Override
        public void onActivityStart(MapViewType type, Activity activity) {
            // Start, result, permissions and stop are only recorded, not passed on to the 3D
            // adapter.
            calls.add(type + " start");
        }

        @Override
        public void onActivityResume(MapViewType type, Activity activity) {
            calls.add(type + " resume");
            super.onActivityResume(type, activity);
        }

        @Override
        public void onActivityPause(MapViewType type, Activity activity) {
            calls.add(type + " pause");
            super.onActivityPause(type, activity);
        }

        @Override
        public void onActivitySaveInstanceState(MapViewType type, Activity activity, Bundle bundle) {
            calls.add(type + " save");
            super.onActivitySaveInstanceState(type, activity, bundle);
        }

        @Override
        public void onActivityResult(MapViewType type, Activity activity, int requestCode, int resultCode, Intent data) {
            calls.add(type + " result " + requestCode);
        }

        @Override
        public void onRequestPermissionsResult(MapViewType type, Activity activity, int requestCode,
                String[] permissions, int[] grantResults) {
            calls.add(type + " permissions " + requestCode);
        }

        @Override
        public void onActivityStop(MapViewType type, Activity activity) {
            calls.add(type + " stop");
        }

        @Override
        public void onActivityDestroy(MapViewType type, Activity activity) {
            calls.add(type + " destroy");
            super.onActivityDestroy(type, activity);
        }
    }

    @Test
    public void mapModeChoosesTheDefaultAdapterAndACustomAdapterWins() {
        MapTestSupport.freshProcess(LocationManager.MapMode.Map_2D);
        assertTrue(LocationSDKManager.getInstance().getAdapter() instanceof AMap2DAdapter);
        MapTestSupport.freshProcess(LocationManager.MapMode.Map_3D);
        assertTrue(LocationSDKManager.getInstance().getAdapter() instanceof AMap3DAdapter);

        RecordingAdapter custom = new RecordingAdapter();
        LocationSDKManager.getInstance().setCustomAdapter(custom);
        // assertSame: the adapter returned is the very object set, not a copy or a new default.
        assertSame(custom, LocationSDKManager.getInstance().getAdapter());
    }

    @Test
    public void everyLifecycleCallReachesTheAdapter() {
        MapTestSupport.freshProcess(LocationManager.MapMode.Map_3D);
        RecordingAdapter adapter = new RecordingAdapter();
        LocationSDKManager.getInstance().setCustomAdapter(adapter);
        // The preview screen is used because it is the screen whose type the expected entries
        // name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AMapPreviewActivity.class)
                .putExtra("location", LocationMessage.obtain(31.2397, 121.4997, "东方明珠", null));
        ActivityController<AMapPreviewActivity> controller =
                Robolectric.buildActivity(AMapPreviewActivity.class, intent).setup();
        // The same Intent object is passed to receiveResult, which matches it to this request to
        // recover code 5.
        Intent request = new Intent("io.rong.location.test.REQUEST");
        // Robolectric records this request instead of launching anything.
        controller.get().startActivityForResult(request, 5);
        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, null);
        // Called directly, with empty arrays; only the request code 7 shows up in the record.
        controller.get().onRequestPermissionsResult(7, new String[0], new int[0]);
        // Save comes between pause and stop, and the expected list follows that order.
        controller.pause().saveInstanceState(new Bundle()).stop().destroy();

        // Nine entries, one per forwarded call, all tagged Preview; a missing or reordered forward
        // fails the comparison.
        assertEquals(Arrays.asList("Preview create", "Preview start", "Preview resume", "Preview result 5",
                "Preview permissions 7", "Preview pause", "Preview save", "Preview stop", "Preview destroy"),
                adapter.calls);
    }
}
