/*
 * Callback contract for participant-list changes and an error without details.
 */
package io.rong.location;

import java.util.List;

public interface IRealTimeLocationStateListener {
    void onParticipantChanged(List<String> participants);

    void onErrorException();
}
