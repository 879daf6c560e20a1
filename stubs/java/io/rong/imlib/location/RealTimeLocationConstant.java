/* Stand-in for the IM SDK's live-location constants (not the real SDK): the error codes. */
package io.rong.imlib.location;

public class RealTimeLocationConstant {
    public enum RealTimeLocationErrorCode {
        NETWORK_UNAVAILABLE
    }
}
