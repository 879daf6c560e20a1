package io.rong.location;

import io.rong.imlib.location.RealTimeLocationConstant;

/**
 * Monitor whether the location information changes and inform subscribers in the form of a callback function
 */
public interface ILocationChangedListener {
    /**
     * The implementation shown posts each callback to the UI thread before it touches any views.
     */
    void onLocationChanged(double latitude, double longitude, String userId);

    void onParticipantJoinSharing(String userId);

    void onParticipantQuitSharing(String userId);

    void onSharingTerminated();

    void onError(RealTimeLocationConstant.RealTimeLocationErrorCode errorCode);
}
