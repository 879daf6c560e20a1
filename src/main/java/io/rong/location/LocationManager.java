package io.rong.location;

/**
 * Holds the map mode. LocationSDKManager builds its default adapter from it once, on first use,
 * so the mode is set before any map screen opens.
 */
public class LocationManager {
    public enum MapMode {
        Map_2D,
        Map_3D
    }

    private static final LocationManager INSTANCE = new LocationManager();
    private volatile MapMode mapMode = MapMode.Map_3D;

    private LocationManager() {}

    public static LocationManager getInstance() {
        return INSTANCE;
    }

    public MapMode getMapMode() {
        return mapMode;
    }

    public void setMapMode(MapMode mapMode) {
        this.mapMode = mapMode;
    }
}
