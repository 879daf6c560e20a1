/* Stand-in for the IM SDK's user model (not the real SDK): a user id and its avatar. */
package io.rong.imlib.model;

import android.net.Uri;

public class UserInfo {
    private final String userId;
    private final Uri portraitUri;

    public UserInfo(String userId, Uri portraitUri) {
        this.userId = userId;
        this.portraitUri = portraitUri;
    }

    public String getUserId() {
        return userId;
    }

    public Uri getPortraitUri() {
        return portraitUri;
    }
}
