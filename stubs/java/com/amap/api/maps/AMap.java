/*
 * Stand-in for the AMap map SDK (not the real SDK; a renderer is not rebuilt here). The build
 * makes the maps2d stand-in from these same files under com.amap.api.maps2d.
 * AMap keeps its markers, camera, settings and listeners. Every camera change reports
 * onCameraChangeFinish to the listener set at that moment. An animation ends on the next turn of
 * the main thread; a touch on the map, or a newer animation, cancels it before that.
 */
package com.amap.api.maps;

import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a flat model of the map for the app to drive: markers in the order they were added, a
 * camera that each move replaces whole, and an info window added as a child of the map view.
 * Nothing is drawn, so setMapType, setMyLocationStyle and the UiSettings switches only store
 * values, unlike AMap, which changes what it renders.
 */
public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 10, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private LocationSource locationSource;
    private Location myLocation;
    private MyLocationStyle myLocationStyle;
    private OnCameraChangeListener cameraChangeListener;
    private InfoWindowAdapter infoWindowAdapter;
    private View infoWindow;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Animation animation;

    AMap(MapView mapView) {
        this.mapView = mapView;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public void setLocationSource(LocationSource locationSource) {
        this.locationSource = locationSource;
    }

    /** Turns the my-location layer on or off: the location source is activated or deactivated. */
    public void setMyLocationEnabled(boolean enabled) {
        if (locationSource == null) {
            return;
        }
        if (enabled) {
            locationSource.activate(
                    new LocationSource.OnLocationChangedListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            myLocation = location;
                        }
                    });
        } else {
            locationSource.deactivate();
        }
    }

    public Location getMyLocation() {
        return myLocation;
    }

    public void setMyLocationStyle(MyLocationStyle myLocationStyle) {
        this.myLocationStyle = myLocationStyle;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    /**
     * Returns every marker, on screen or not, where AMap returns only those within the current
     * view.
     */
    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<>(markers);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera);
        OnCameraChangeListener listener = cameraChangeListener;
        if (listener != null) {
            listener.onCameraChange(camera);
            listener.onCameraChangeFinish(camera);
        }
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        cancelAnimation();
        animation = new Animation(update, callback);
        handler.post(animation);
    }

    void cancelAnimation() {
        Animation cancelled = animation;
        if (cancelled == null) {
            return;
        }
        animation = null;
        handler.removeCallbacks(cancelled);
        if (cancelled.callback != null) {
            cancelled.callback.onCancel();
        }
    }

    /** A pending camera change and the callback that hears how it ends. */
    private final class Animation implements Runnable {
        private final CameraUpdate update;
        private final CancelableCallback callback;

        Animation(CameraUpdate update, CancelableCallback callback) {
            this.update = update;
            this.callback = callback;
        }

        @Override
        public void run() {
            animation = null;
            moveCamera(update);
            if (callback != null) {
                callback.onFinish();
            }
        }
    }

    public void clear() {
        markers.clear();
        hideInfoWindow();
    }

    /** The point under a pixel of the map view, at the camera's zoom. */
    public LatLng fromScreenLocation(Point point) {
        // One scale serves both axes and every latitude, a flat grid rather than AMap's Mercator
        // projection; at zoom 10 a pixel is 360 / (256 * 1024), about 0.00137 degrees.
        double degreesPerPixel = degreesPerPixel();
        return new LatLng(
                camera.target.latitude - (point.y - mapView.getHeight() / 2.0) * degreesPerPixel,
                camera.target.longitude + (point.x - mapView.getWidth() / 2.0) * degreesPerPixel);
    }

    /** A drag of the view by (dx, dy) pixels moves the camera the other way. */
    void dragBy(float dx, float dy) {
        double degreesPerPixel = degreesPerPixel();
        LatLng target =
                new LatLng(
                        Math.max(-85, Math.min(85, camera.target.latitude + dy * degreesPerPixel)),
                        camera.target.longitude - dx * degreesPerPixel);
        moveCamera(CameraUpdateFactory.changeLatLng(target));
    }

    private double degreesPerPixel() {
        return 360 / (256 * Math.pow(2, camera.zoom));
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
        if (marker.isInfoWindowShown()) {
            hideInfoWindow();
        }
    }

    public void bringToTop(Marker marker) {
        if (markers.remove(marker)) {
            markers.add(marker);
        }
    }

    /** The adapter's window, else its contents, stands over the map view's centre. */
    public void showInfoWindow(Marker marker) {
        hideInfoWindow();
        if (infoWindowAdapter == null) {
            return;
        }
        View view = infoWindowAdapter.getInfoWindow(marker);
        if (view == null) {
            view = infoWindowAdapter.getInfoContents(marker);
        }
        if (view != null) {
            infoWindow = view;
            infoWindow.setTag(marker);
            mapView.addView(
                    view,
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER));
        }
    }

    public boolean isInfoWindowShown(Marker marker) {
        return infoWindow != null && infoWindow.getTag() == marker;
    }

    private void hideInfoWindow() {
        if (infoWindow != null) {
            mapView.removeView(infoWindow);
            infoWindow = null;
        }
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);

        void onCameraChangeFinish(CameraPosition cameraPosition);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
