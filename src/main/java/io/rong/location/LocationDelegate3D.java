/*
 * Shared by every screen and the host through one eagerly built instance. The conversation type
 * and target id are guarded by the instance monitor. The sharer set is guarded by its own monitor,
 * so reading sharers never waits on a rebind. Each listener and the last position is a single
 * volatile slot: setting a listener replaces the previous one, and null silences it. Every
 * callback copies its slot into a local before the null check, so a listener cleared on another
 * thread between the check and the call cannot cause a NullPointerException.
 */
package io.rong.location;

import io.rong.common.rlog.RLog;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.location.RealTimeLocationConstant;
import io.rong.imlib.model.Conversation;
import io.rong.location.api.LocationSDKManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 实时位置共享的会话状态: the bound conversation, its sharers, the listeners and this device's last
 * position. Binding a conversation subscribes to the IM SDK's live-location events for it; they
 * reach the ILocationChangedListener (the sharing screen) and the IRealTimeLocationStateListener
 * (the host).
 */
public class LocationDelegate3D implements RongIMClient.RealTimeLocationListener {
    private static final String TAG = "LocationDelegate3D";
    private static final LocationDelegate3D INSTANCE = new LocationDelegate3D();

    private Conversation.ConversationType mConversationType;
    private String mTargetId;
    /**
     * Keeps join order and drops duplicates: joins of b, c, b leave [b, c].
     */
    private final Set<String> mSharingUsers = new LinkedHashSet<>();
    private volatile ILocationChangedListener mLocationChangedListener;
    private volatile IMyLocationChangedListener mMyLocationChangedListener;
    private volatile IRealTimeLocationStateListener mRealTimeLocationStateListener;
    /**
     * Null until the first updateLastLatLng.
     */
    private volatile RongMapLocationInfo mLastLocation;

    private LocationDelegate3D() {}

    public static LocationDelegate3D getInstance() {
        return INSTANCE;
    }

    /** 绑定会话: 之后收到该会话的位置共享事件 */
    public synchronized void bindConversation(Conversation.ConversationType conversationType, String targetId) {
        // Unsubscribes from the old pair before the fields are overwritten, so events from the
        // previous conversation stop. Rebinding the same pair removes the subscription and adds it
        // again.
        if (isBindedConversation()) {
            RongIMClient.getInstance().removeRealTimeLocationListener(mConversationType, mTargetId, this);
        }
        mConversationType = conversationType;
        mTargetId = targetId;
        // From here the IM SDK calls this object's RealTimeLocationListener methods for the new
        // pair.
        RongIMClient.getInstance().addRealTimeLocationListener(conversationType, targetId, this);
    }

    public synchronized boolean isBindedConversation() {
        return mConversationType != null && mTargetId != null;
    }

    public synchronized Conversation.ConversationType getConversationType() {
        return mConversationType;
    }

    public synchronized String getTargetId() {
        return mTargetId;
    }

    /**
     * Adds without telling any listener; only joins and quits send change notices.
     */
    public void addAllSharingUsers(Collection<String> userIds) {
        synchronized (mSharingUsers) {
            mSharingUsers.addAll(userIds);
        }
    }

    /** A copy: joins and quits may arrive on another thread. */
    public Set<String> getAllSharingUsers() {
        synchronized (mSharingUsers) {
            return new LinkedHashSet<>(mSharingUsers);
        }
    }

    public void setLocationChangedListener(ILocationChangedListener listener) {
        mLocationChangedListener = listener;
    }

    public void setMyLocationChangedListener(IMyLocationChangedListener listener) {
        mMyLocationChangedListener = listener;
    }

    public void setRealTimeLocationStateListener(IRealTimeLocationStateListener listener) {
        mRealTimeLocationStateListener = listener;
    }

    public void sendOnMyLocationChanged(RongMapLocationInfo locationInfo) {
        // Read once into a local so a concurrent set to null cannot slip between the check and the
        // call.
        IMyLocationChangedListener listener = mMyLocationChangedListener;
        if (listener != null) {
            listener.onMyLocationChanged(locationInfo);
        }
    }

    /**
     * Overwrites the slot, so getLastLatLng returns only the most recent position.
     */
    public void updateLastLatLng(RongMapLocationInfo locationInfo) {
        mLastLocation = locationInfo;
    }

    public RongMapLocationInfo getLastLatLng() {
        return mLastLocation;
    }

    /** 每 spaceSecond 秒获取并上传当前位置 */
    public void updateMyLocationInLoop(int spaceSecond) {
        LocationSDKManager.getInstance().updateMyLocationInLoop(spaceSecond);
    }

    /** 退出位置共享: tells the IM SDK, stops the position loop and its service, clears the sharers. */
    public void quitLocationSharing() {
        RLog.d(TAG, "quitLocationSharing: " + getTargetId());
        // The IM SDK is told only when a conversation is bound, but the loop is stopped and the
        // sharers cleared either way. The binding itself is kept.
        if (isBindedConversation()) {
            RongIMClient.getInstance().quitRealTimeLocation(getConversationType(), getTargetId());
        }
        LocationSDKManager.getInstance().stopMyLocation();
        synchronized (mSharingUsers) {
            mSharingUsers.clear();
        }
    }

    @Override
    public void onReceiveLocation(double latitude, double longitude, String userId) {
        ILocationChangedListener listener = mLocationChangedListener;
        if (listener != null) {
            listener.onLocationChanged(latitude, longitude, userId);
        }
    }

    @Override
    public void onParticipantsJoin(String userId) {
        // The set changes before any listener runs, so a listener that reads getAllSharingUsers
        // already sees the joined user; a repeated join leaves the set unchanged but still
        // notifies.
        synchronized (mSharingUsers) {
            mSharingUsers.add(userId);
        }
        ILocationChangedListener listener = mLocationChangedListener;
        if (listener != null) {
            listener.onParticipantJoinSharing(userId);
        }
        notifyParticipantChanged();
    }

    @Override
    public void onParticipantsQuit(String userId) {
        synchronized (mSharingUsers) {
            // Removing an id that is not sharing leaves the set unchanged, but both listeners are
            // still called.
            mSharingUsers.remove(userId);
        }
        ILocationChangedListener listener = mLocationChangedListener;
        if (listener != null) {
            listener.onParticipantQuitSharing(userId);
        }
        notifyParticipantChanged();
    }

    @Override
    public void onError(RealTimeLocationConstant.RealTimeLocationErrorCode errorCode) {
        // An error goes to the screen with its code and to the host only as a plain signal.
        RLog.e(TAG, "real time location error: " + errorCode);
        ILocationChangedListener listener = mLocationChangedListener;
        if (listener != null) {
            listener.onError(errorCode);
        }
        IRealTimeLocationStateListener stateListener = mRealTimeLocationStateListener;
        if (stateListener != null) {
            stateListener.onErrorException();
        }
    }

    private void notifyParticipantChanged() {
        IRealTimeLocationStateListener stateListener = mRealTimeLocationStateListener;
        if (stateListener != null) {
            // The host gets its own list in join order, so changing it cannot touch the sharer
            // set.
            stateListener.onParticipantChanged(new ArrayList<>(getAllSharingUsers()));
        }
    }
}
