/*
 * Stand-in for the AMap search SDK (not the real SDK, which asks AMap's web service): POI
 * search and reverse geocoding over the table of places in stubs/resources/amap/places.tsv, or the
 * file that the system property amap.places names.
 * GeocodeSearch: the nearest place within the query's radius gives the address; with none in
 * range the listener gets a null result. Answers arrive on the main thread.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.Places;

import java.util.List;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";

    private final List<PoiItem> places;
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) throws AMapException {
        if (context == null) {
            throw new AMapException("context is required");
        }
        places = Places.all();
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        PoiItem nearest = null;
        double nearestDistance = query.getRadius();
        for (PoiItem place : places) {
            double distance = query.getPoint().distanceTo(place.getLatLonPoint());
            if (distance <= nearestDistance) {
                nearest = place;
                nearestDistance = distance;
            }
        }
        final RegeocodeResult result =
                nearest == null ? null : new RegeocodeResult(query, new RegeocodeAddress(nearest));
        new Handler(Looper.getMainLooper())
                .post(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onRegeocodeSearched(result, AMapException.CODE_AMAP_SUCCESS);
                                }
                            }
                        });
    }

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int resultCode);

        void onGeocodeSearched(GeocodeResult result, int resultCode);
    }
}
