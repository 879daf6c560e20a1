/*
 * Exercises live location sharing on both engines. The screen is opened for a private conversation
 * with a participant list, and the test client's deliver methods play other phones joining,
 * moving, quitting or failing. Two recorders observe the outcome: secondPhone collects what a
 * listener on the conversation hears (this user's uploads and quit), and host collects participant
 * sets and errors from the delegate's state listener. Assertions compare avatars, the count text,
 * map markers and per-user marker positions against those events, and check that the location
 * service starts and stops with the session.
 */
package io.rong.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.rong.imkit.userinfo.RongUserInfoManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.location.RealTimeLocationConstant.RealTimeLocationErrorCode;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.UserInfo;
import io.rong.location.api.LocationSDKManager;
import io.rong.locationKit.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** Live location sharing, on each engine. */
public class RealTimeSharingTest extends MapTestSupport {
    private static final ConversationType TYPE = ConversationType.PRIVATE;
    private static final String TARGET = "friend";

    /**
     * A singleton whose listener map freshProcess clears before each test.
     */
    private final RongIMClient client = RongIMClient.getInstance();
    /** What a second phone in the conversation hears. */
    private final List<String> secondPhone = new ArrayList<>();
    /** What the host hears through IRealTimeLocationStateListener. */
    private final List<String> host = new ArrayList<>();
    private AMapRealTimeActivity activity;

    @Before
    public void setUp() {
        // The fix is set before start so that the first upload has a position.
        devicePosition(39.9037, 116.3978);
        client.addRealTimeLocationListener(TYPE, TARGET, new RongIMClient.RealTimeLocationListener() {
            @Override
            public void onReceiveLocation(double latitude, double longitude, String userId) {
                secondPhone.add(userId + "@" + latitude + "," + longitude);
            }

            @Override
            public void onParticipantsJoin(String userId) {}

            @Override
            public void onParticipantsQuit(String userId) {
                secondPhone.add(userId + " quit");
            }

            @Override
            public void onError(RealTimeLocationErrorCode errorCode) {}
        });
        LocationDelegate3D.getInstance().setRealTimeLocationStateListener(new IRealTimeLocationStateListener() {
            @Override
            public void onParticipantChanged(List<String> participants) {
                // Copying into a TreeSet sorts the list and drops duplicates, so the recorded
                // string does not depend on list order, e.g. [a, b, c, me].
                host.add(new TreeSet<>(participants).toString());
            }

            @Override
            public void onErrorException() {
                host.add("error");
            }
        });
    }

    private void start(ArrayList<String> participants) {
        // Binding must come before the activity is built, or the screen finishes at once.
        LocationDelegate3D.getInstance().bindConversation(TYPE, TARGET);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AMapRealTimeActivity.class)
                .putStringArrayListExtra("participants", participants);
        activity = Robolectric.buildActivity(AMapRealTimeActivity.class, intent).setup().get();
        idle();
    }

    private int avatars() {
        return ((ViewGroup) activity.findViewById(R.id.rc_user_icons)).getChildCount();
    }

    private String countText() {
        return ((TextView) activity.findViewById(R.id.rc_user_text)).getText().toString();
    }

    private String sharing(int count) {
        // The count text is the number followed by the resource string, e.g. 3 and then the
        // "others sharing" text.
        return count + activity.getString(io.rong.imkit.R.string.rc_location_others_sharing);
    }

    private double[] markerOf(String userId) {
        // The adapter keeps one target per user id in mUserTargetMap; this reads that user's
        // marker position.
        Map<?, ?> targets = (Map<?, ?>) get(LocationSDKManager.getInstance().getAdapter(), "mUserTargetMap");
        return latLng(call(call(targets.get(userId), "getTargetMarker"), "getPosition"));
    }

    private int markers() {
        return markers(LocationSDKManager.getInstance().getMapView()).size();
    }

    @Test
    public void sharingShowsEverySharerAndFollowsPositionsJoinsAndQuits() {
        // The duplicate "a" counts once and the signed-in user is added, so a, a, b gives three
        // sharers: a, b and me.
        start(new ArrayList<>(Arrays.asList("a", "a", "b")));

        assertEquals(3, avatars());
        assertEquals(sharing(3), countText());
        assertEquals(3, markers());
        // Starting to share starts RongLocationService.
        Intent service = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RongLocationService.class.getName(), service.getComponent().getClassName());
        // There is exactly one upload so far, from this user at the device position.
        assertEquals(Arrays.asList(ME + "@39.9037,116.3978"), secondPhone);
        assertArrayEquals(new double[] {39.9037, 116.3978}, markerOf(ME), 1e-9);

        devicePosition(39.9163, 116.3971);
        // Three seconds of main-looper time let the next periodic upload fire with the new fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(ME + "@39.9163,116.3971", secondPhone.get(secondPhone.size() - 1));
        assertArrayEquals(new double[] {39.9163, 116.3971}, markerOf(ME), 1e-9);

        // A position from another user moves only that user's marker.
        client.deliverLocation(TYPE, TARGET, 39.9141, 116.4109, "b");
        idle();
        assertArrayEquals(new double[] {39.9141, 116.4109}, markerOf("b"), 1e-9);

        // A join adds an avatar and a marker and raises the count, and the host hears the sorted
        // set with c in it.
        client.deliverJoin(TYPE, TARGET, "c");
        idle();
        assertEquals(4, avatars());
        assertEquals(sharing(4), countText());
        assertEquals(4, markers());
        assertEquals("[a, b, c, me]", host.get(host.size() - 1));

        // A quit removes the avatar and the marker and lowers the count, and the host hears [b, c,
        // me].
        client.deliverQuit(TYPE, TARGET, "a");
        idle();
        assertEquals(3, avatars());
        assertEquals(sharing(3), countText());
        assertEquals(3, markers());
        assertEquals("[b, c, me]", host.get(host.size() - 1));
    }

    @Test
    public void aSharerWithoutAPortraitShowsTheDefaultAvatar() {
        start(new ArrayList<>(Arrays.asList("a")));
        // Refreshes a's user info with a null portrait; the idle lets the avatar update.
        RongUserInfoManager.getInstance().refreshUserInfoCache(new UserInfo("a", null));
        idle();
        ImageView avatar = (ImageView) LocationSDKManager.getInstance().getAdapter().getRealTimeUserAvatar("a");
        assertEquals(R.drawable.rc_location_realtime_default_avatar,
                shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withoutParticipantsOnlyThisUserShares() {
        // Null participants still gives one sharer, this user.
        start(null);
        assertEquals(1, avatars());
        assertEquals(sharing(1), countText());
    }

    @Test
    public void closeConfirmsThenQuitsSharingAndStopsTheLoop() {
        start(new ArrayList<>(Arrays.asList("a")));
        // Close asks first, and the screen keeps running until the dialog's positive button is
        // pressed.
        activity.findViewById(R.id.rc_toolbar_close).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(io.rong.imkit.R.string.rc_location_exit_location_sharing),
                shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // Confirming uploads this user's quit, empties the delegate's sharer set and stops the
        // service.
        assertTrue(secondPhone.contains(ME + " quit"));
        assertTrue(LocationDelegate3D.getInstance().getAllSharingUsers().isEmpty());
        Intent stopped = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(RongLocationService.class.getName(), stopped.getComponent().getClassName());
        // The upload count is taken, then ten seconds are advanced; the count must not grow, which
        // shows that the upload loop has stopped.
        int uploads = secondPhone.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(uploads, secondPhone.size());
    }

    @Test
    public void hideClosesAndSharingGoesOn() {
        start(new ArrayList<>(Arrays.asList("a")));
        // Hide only finishes the screen: no quit is sent, both sharers (a and me) remain, and no
        // service is stopped.
        activity.findViewById(R.id.rc_toolbar_hide).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(secondPhone.contains(ME + " quit"));
        assertEquals(2, LocationDelegate3D.getInstance().getAllSharingUsers().size());
        assertNull(shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStoppedService());
    }

    @Test
    public void errorShowsTheNetworkToastQuitsAndCloses() {
        start(new ArrayList<>(Arrays.asList("a")));
        // A network error on the conversation shows the network toast, quits sharing, closes the
        // screen and reports onErrorException to the host.
        client.deliverError(TYPE, TARGET, RealTimeLocationErrorCode.NETWORK_UNAVAILABLE);
        idle();
        assertEquals(activity.getString(io.rong.imkit.R.string.rc_network_exception), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertTrue(secondPhone.contains(ME + " quit"));
        assertEquals("error", host.get(host.size() - 1));
    }

    @Test
    public void withoutBoundConversationTheScreenFinishes() {
        // There is no bindConversation here and freshProcess cleared the conversation, so the
        // screen finishes before its views are set up and there is no icon row.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AMapRealTimeActivity.class);
        activity = Robolectric.buildActivity(AMapRealTimeActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertNull(activity.findViewById(R.id.rc_user_icons));
    }

    @Test
    public void myPositionOnceReachesTheListenerAndIsCached() {
        start(null);
        final List<RongMapLocationInfo> heard = new ArrayList<>();
        LocationDelegate3D.getInstance().setMyLocationChangedListener(new IMyLocationChangedListener() {
            @Override
            public void onMyLocationChanged(RongMapLocationInfo locInfo) {
                heard.add(locInfo);
            }
        });
        devicePosition(39.9141, 116.4109);
        // An explicit update request delivers exactly one location to the listener, and the
        // delegate caches it as its last location.
        LocationSDKManager.getInstance().updateMyLocation();
        idle();
        assertEquals(1, heard.size());
        assertEquals(116.4109, heard.get(0).getLng(), 1e-9);
        assertEquals(heard.get(0), LocationDelegate3D.getInstance().getLastLatLng());
    }
}
