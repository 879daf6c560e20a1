/*
 * Screen for live location sharing in a bound conversation. onCreate checks the binding, attaches
 * the map view, and merges the intent's participants plus the current user into the sharing-user
 * set held by LocationDelegate3D. It then registers itself as the location listener and as a
 * user-data observer. Delegate and user-info callbacks go through runOnUiThread and do nothing
 * once the activity is finishing or destroyed. Otherwise they update map markers through the
 * adapter, the avatar bar and the participant count, all read from that shared set. onDestroy
 * unregisters both listeners before the map view is detached.
 */
package io.rong.location;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.rong.common.rlog.RLog;
import io.rong.imkit.userinfo.RongUserInfoManager;
import io.rong.imkit.userinfo.model.GroupUserInfo;
import io.rong.imkit.utils.ToastUtils;
import io.rong.imkit.widget.dialog.PromptPopupDialog;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.location.RealTimeLocationConstant;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;
import io.rong.location.api.LocationSDKManager;
import io.rong.location.api.MapViewType;
import io.rong.locationKit.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class AMapRealTimeActivity extends BaseMapActivity implements ILocationChangedListener, RongUserInfoManager.UserDataObserver {

    private ViewGroup realTimeUserBar;
    private TextView mUserText;
    private RelativeLayout mapContainer;
    private final static String TAG = "AMapRealTimeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before setContentView and before any listener is set, so every field stays null
        // on this path.
        if (!LocationDelegate3D.getInstance().isBindedConversation()) {
            finish();
            return;
        }
        setContentView(R.layout.rc_location_real_time_activity);
        mapContainer = findViewById(R.id.map_container);
        mapContainer.addView(LocationSDKManager.getInstance().getMapView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View exitView = findViewById(R.id.rc_toolbar_close);
        exitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the positive button quits sharing and closes the screen; dismissing the
                // dialog leaves everything running.
                PromptPopupDialog dialog = PromptPopupDialog.newInstance(
                    v.getContext(),
                    "",
                    getString(io.rong.imkit.R.string.rc_location_exit_location_sharing),
                    getString(io.rong.imkit.R.string.rc_location_exit_sharing_confirm));
                dialog.setPromptButtonClickedListener(new PromptPopupDialog.OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        LocationDelegate3D.getInstance().quitLocationSharing();
                        finish();
                    }
                });
                dialog.show();
            }
        });

        View hideView = findViewById(R.id.rc_toolbar_hide);
        // Hiding only finishes this activity and never calls quitLocationSharing, unlike the close
        // button.
        hideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mTitleBar.setVisibility(View.GONE);
        realTimeUserBar = findViewById(R.id.rc_user_icons);
        mUserText = findViewById(R.id.rc_user_text);
        ArrayList<String> userIds = this.getIntent().getStringArrayListExtra("participants");
        Set<String> users;
        // The participants extra may be absent. The HashSet drops duplicate ids, and the current
        // user is always added, so the count includes this user. For example, ["a","b","a"] with
        // current user "me" gives {a, b, me}, which shows as 3.
        if (userIds == null) {
            users = new HashSet<>();
        } else {
            users = new HashSet<>(userIds);
        }
        users.add(RongIMClient.getInstance().getCurrentUserId());
        LocationDelegate3D.getInstance().addAllSharingUsers(users);

        // Registered before initUser, which itself pushes cached user info through onUserUpdate.
        RongUserInfoManager.getInstance().addUserDataObserver(this);
        updateParticipantTitleText();
        initLocation();
        initUser();
    }

    private void initLocation() {
        LocationDelegate3D.getInstance().setLocationChangedListener(this);
        LocationDelegate3D.getInstance().setMyLocationChangedListener(new IMyLocationChangedListener() {
            @Override
            public void onMyLocationChanged(RongMapLocationInfo locInfo) {
                // This user's own position is drawn as a participant marker under the current user
                // id.
                LocationSDKManager.getInstance().getAdapter().updateParticipantMarker(locInfo.getLat(), locInfo.getLng(), RongIMClient.getInstance().getCurrentUserId());
                updateParticipantTitleText();
            }
        });
        LocationDelegate3D.getInstance().updateMyLocationInLoop(3);

    }

    private void initUser() {

        // The adapter gets a list copy of the sharing set before any avatar is asked for.
        // getRealTimeUserAvatar may return null, and addParticipantTitleIcon ignores null.
        LocationSDKManager.getInstance().getAdapter().initRealTimeUserInfo(new ArrayList<String>(LocationDelegate3D.getInstance().getAllSharingUsers()));
        for (String userId : LocationDelegate3D.getInstance().getAllSharingUsers()) {
            addParticipantTitleIcon(LocationSDKManager.getInstance().getAdapter().getRealTimeUserAvatar(userId));
            UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(userId);
            // Only user info already cached is applied here. onUserUpdate re-checks membership
            // before passing it to the adapter.
            if (userInfo != null) {
                onUserUpdate(userInfo);
            }
        }
    }

    @Override
    public void onLocationChanged(final double latitude, final double longitude, final String userId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The runnable can run after the activity starts finishing, and the views and
                // adapter are not touched then.
                if(isFinishing() || isDestroyed()){
                    return;
                }
                LocationSDKManager.getInstance().getAdapter().updateParticipantMarker(latitude, longitude, userId);
                updateParticipantTitleText();
            }
        });
    }

    @Override
    public void onParticipantJoinSharing(final String userId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isFinishing() || isDestroyed()){
                    return;
                }
                // The user is added to the adapter before its avatar is looked up for the title
                // bar.
                LocationSDKManager.getInstance().getAdapter().addRealTimeUser(userId);
                UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(userId);
                if (userInfo != null) {
                    onUserUpdate(userInfo);
                }
                updateParticipantTitleText();
                addParticipantTitleIcon(LocationSDKManager.getInstance().getAdapter().getRealTimeUserAvatar(userId));

            }
        });
    }

    @Override
    public void onParticipantQuitSharing(final String userId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(isFinishing() || isDestroyed()){
                    return;
                }

                // The avatar view is looked up before the user is removed from the adapter.
                removeParticipantTitleIcon(LocationSDKManager.getInstance().getAdapter().getRealTimeUserAvatar(userId));
                LocationSDKManager.getInstance().getAdapter().removeRealTimeUser(userId);
                updateParticipantTitleText();

            }
        });
    }

    @Override
    public void onError(RealTimeLocationConstant.RealTimeLocationErrorCode errorCode) {
        String errorTip = getString(io.rong.imkit.R.string.rc_network_exception);
        ToastUtils.show(getApplicationContext(), errorTip, Toast.LENGTH_SHORT);
        LocationDelegate3D.getInstance().quitLocationSharing();
        finish();
    }

    @Override
    public void onSharingTerminated() {

    }

    @Override
    protected MapViewType getMapViewType() {
        return MapViewType.RealTime;
    }

    @Override
    protected void onDestroy() {
        RLog.d(TAG, "onDestroy()");
        // Clearing the listeners first stops later delegate callbacks from reaching this activity.
        LocationDelegate3D.getInstance().setLocationChangedListener(null);
        LocationDelegate3D.getInstance().setMyLocationChangedListener(null);
        RongUserInfoManager.getInstance().removeUserDataObserver(this);
        // the container is never set when onCreate finished early
        if (mapContainer != null) {
            mapContainer.removeAllViews();
        }
        // super comes last, so BaseMapActivity forwards the destroy only after the map view has
        // left the container.
        super.onDestroy();
    }


    private void removeParticipantTitleIcon(final View imageView) {
        // A null avatar has nothing to remove.
        if (imageView == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(isFinishing() || isDestroyed()){
                    return;
                }
                realTimeUserBar.removeView(imageView);
            }
        });

    }

    private void addParticipantTitleIcon(final View imageView) {
        if (imageView == null) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {


                if(isFinishing() || isDestroyed()){
                    return;
                }

                // A view already in the bar is left alone, so repeated joins do not add it twice.
                ViewParent parent = imageView.getParent();
                if (parent == realTimeUserBar) {
                    return;
                }

                // A view held by another parent must be detached first, because addView rejects a
                // child that already has one.
                if (parent != null) {
                    ((ViewGroup) parent).removeView(imageView);
                }

                realTimeUserBar.addView(imageView);

            }
        });

    }

    private void updateParticipantTitleText() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(isFinishing() || isDestroyed()){
                    return;
                }

                // With an empty set the text keeps its previous value and only an error is logged.
                if (LocationDelegate3D.getInstance().getAllSharingUsers().size() == 0) {
                    RLog.e(TAG, "mUserTargetMap size is 0 ");
                } else {
                    // The count is joined directly to the resource string, so with 3 users the
                    // text reads "3" followed by that string.
                    mUserText.setText(LocationDelegate3D.getInstance().getAllSharingUsers().size() + getResources().getString(io.rong.imkit.R.string.rc_location_others_sharing));
                }
            }
        });

    }

    @Override
    public void onUserUpdate(final UserInfo user) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(isFinishing() || isDestroyed()){
                    return;
                }

                // Updates for users outside the sharing set are ignored.
                if(LocationDelegate3D.getInstance().getAllSharingUsers().contains(user.getUserId())){
                    LocationSDKManager.getInstance().getAdapter().updateRealTimeUserInfo(user);
                }

            }
        });

    }

    @Override
    public void onGroupUpdate(Group group) {

    }

    @Override
    public void onGroupUserInfoUpdate(GroupUserInfo groupUserInfo) {

    }
}
