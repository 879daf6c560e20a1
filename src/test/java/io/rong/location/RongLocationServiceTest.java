/*
 * Starts RongLocationService directly with Robolectric's service controller, with no map engine
 * involved. It checks that the service runs in the foreground with a notification titled by its
 * sharing string on the rc_location_sharing channel, and that destroying the service removes that
 * notification.
 */
package io.rong.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import io.rong.locationKit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The location service: in the foreground with its notification while it runs. */
@RunWith(RobolectricTestRunner.class)
public class RongLocationServiceTest {
    @Test
    public void serviceRunsInTheForegroundWithItsNotificationUntilStopped() {
        // Calls create and then one start command with flags 0 and start id 1, the way the system
        // delivers a start.
        ServiceController<RongLocationService> controller = Robolectric.buildService(RongLocationService.class).create().startCommand(0, 1);
        RongLocationService service = controller.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getString(R.string.rc_location_sharing_notification),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("rc_location_sharing", notification.getChannelId());

        controller.destroy();
        // Null after destroy means the service has left the foreground.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
