/*
 * Stand-in for the IM SDK's client (not the real SDK). Sign-in is plain: the host names the
 * current user. Its live-location relay keeps the listeners of each conversation and passes every
 * uploaded position, join, quit and error to them, so a run can also play a second phone through
 * the deliver* calls.
 */
package io.rong.imlib;

import io.rong.imlib.location.RealTimeLocationConstant.RealTimeLocationErrorCode;
import io.rong.imlib.location.RealTimeLocationType;
import io.rong.imlib.model.Conversation.ConversationType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RongIMClient {
    private static final RongIMClient INSTANCE = new RongIMClient();

    private String currentUserId;
    private final Map<String, List<RealTimeLocationListener>> listeners = new HashMap<>();

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    public void setCurrentUserId(String userId) {
        currentUserId = userId;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public synchronized void addRealTimeLocationListener(
            ConversationType type, String targetId, RealTimeLocationListener listener) {
        String key = key(type, targetId);
        if (!listeners.containsKey(key)) {
            listeners.put(key, new ArrayList<RealTimeLocationListener>());
        }
        listeners.get(key).add(listener);
    }

    public synchronized void removeRealTimeLocationListener(
            ConversationType type, String targetId, RealTimeLocationListener listener) {
        List<RealTimeLocationListener> list = listeners.get(key(type, targetId));
        if (list != null) {
            list.remove(listener);
        }
    }

    /** Uploads this device's position: the relay hands it on as the current user's. */
    public void updateRealTimeLocationStatus(
            ConversationType type, String targetId, double lat, double lng, RealTimeLocationType coordType) {
        deliverLocation(type, targetId, lat, lng, currentUserId);
    }

    /** This device leaves the sharing: the relay hands on the current user's quit. */
    public void quitRealTimeLocation(ConversationType type, String targetId) {
        deliverQuit(type, targetId, currentUserId);
    }

    public void deliverLocation(ConversationType type, String targetId, double lat, double lng, String userId) {
        for (RealTimeLocationListener listener : listenersOf(type, targetId)) {
            listener.onReceiveLocation(lat, lng, userId);
        }
    }

    public void deliverJoin(ConversationType type, String targetId, String userId) {
        for (RealTimeLocationListener listener : listenersOf(type, targetId)) {
            listener.onParticipantsJoin(userId);
        }
    }

    public void deliverQuit(ConversationType type, String targetId, String userId) {
        for (RealTimeLocationListener listener : listenersOf(type, targetId)) {
            listener.onParticipantsQuit(userId);
        }
    }

    public void deliverError(ConversationType type, String targetId, RealTimeLocationErrorCode errorCode) {
        for (RealTimeLocationListener listener : listenersOf(type, targetId)) {
            listener.onError(errorCode);
        }
    }

    private synchronized List<RealTimeLocationListener> listenersOf(ConversationType type, String targetId) {
        List<RealTimeLocationListener> list = listeners.get(key(type, targetId));
        return list == null ? new ArrayList<RealTimeLocationListener>() : new ArrayList<>(list);
    }

    private static String key(ConversationType type, String targetId) {
        return type + "/" + targetId;
    }

    public interface RealTimeLocationListener {
        void onReceiveLocation(double latitude, double longitude, String userId);

        void onParticipantsJoin(String userId);

        void onParticipantsQuit(String userId);

        void onError(RealTimeLocationErrorCode errorCode);
    }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public enum ErrorCode {
        UNKNOWN
    }
}
