/*
 * Covers the two dialogs the live-sharing screen raises, once per engine: one when system location
 * services are off, and one when background location permission is missing. Each test starts the
 * screen, reads the newest AlertDialog, presses its positive button and checks the settings intent
 * that follows. Camera zoom serves as the sign that the map has been set up: 10 before setup and
 * 17 after.
 */
package io.rong.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import io.rong.imlib.model.Conversation;
import io.rong.location.api.LocationSDKManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;


/** The prompts of the live-sharing map, on each engine. */
public class LocationPromptTest extends MapTestSupport {
    @Before
    public void setUp() {
        // The real-time screen finishes at once without a bound conversation, so one is bound
        // before every test.
        LocationDelegate3D.getInstance().bindConversation(Conversation.ConversationType.GROUP, "team");
    }

    private static AMapRealTimeActivity start() {
        AMapRealTimeActivity activity = Robolectric.buildActivity(AMapRealTimeActivity.class).setup().get();
        idle();
        return activity;
    }

    private static float zoom() {
        return (Float) get(camera(LocationSDKManager.getInstance().getMapView()), "zoom");
    }

    @Test
    public void withLocationServicesOffTheDialogOpensTheirSettingsAndTheMapIsSetUpOnReturn() {
        shadowOf(locationManager()).setLocationEnabled(false);
        AMapRealTimeActivity activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(io.rong.imkit.R.string.rc_location_sevice_dialog_title),
                shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(io.rong.imkit.R.string.rc_location_sevice_dialog_messgae),
                shadowOf(dialog).getMessage().toString());
        // The zoom is still 10 while services are off, because map setup waits until the user
        // returns.
        assertEquals(10f, zoom(), 0);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // The settings screen is opened for a result with this request code, so the return below
        // can be matched to it.
        assertEquals(0x32, settings.requestCode);

        shadowOf(locationManager()).setLocationEnabled(true);
        // Returning from settings with services now on sets up the map, which raises the zoom to
        // 17.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(17f, zoom(), 0);
    }

    @Test
    public void withoutBackgroundPermissionTheSecondDialogOpensTheAppSettings() {
        Application app = RuntimeEnvironment.getApplication();
        // freshProcess granted background location; denying it here leaves foreground access only.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        AMapRealTimeActivity activity = start();
        // Foreground permission is enough for the map, which is set up at once; the dialog only
        // asks for "always allow".
        assertEquals(17f, zoom(), 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("应用在后台仍想访问您的位置信息，在设置中选择始终允许", shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The app-details page is addressed by a package: URI naming this app.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }
}
