/* Stand-in for the IM SDK's coordinate systems of shared positions (not the real SDK). */
package io.rong.imlib.location;

public enum RealTimeLocationType {
    WGS84,
    GCJ02
}
