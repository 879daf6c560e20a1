/*
 * Stand-in for the AMap search SDK (not the real SDK, which asks AMap's web service): POI
 * search and reverse geocoding over the table of places in stubs/resources/amap/places.tsv, or the
 * file that the system property amap.places names.
 * PoiSearch: places whose name or address holds the keyword, of the query's categories ('|'
 * between them) and city, within the bound's radius (nearest first), one page of them (pages count
 * from 1), answered on the main thread.
 */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.Places;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {
    private final Query query;
    private final List<PoiItem> places;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) throws AMapException {
        if (context == null || query == null) {
            throw new AMapException("context and query are required");
        }
        this.query = query;
        this.places = Places.all();
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        final ArrayList<PoiItem> page = search();
        new Handler(Looper.getMainLooper())
                .post(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onPoiSearched(new PoiResult(page), AMapException.CODE_AMAP_SUCCESS);
                                }
                            }
                        });
    }

    private ArrayList<PoiItem> search() {
        List<String> categories = Arrays.asList(query.category.split("\\|"));
        ArrayList<PoiItem> hits = new ArrayList<>();
        for (PoiItem place : places) {
            if ((query.keyword.isEmpty()
                            || place.getTitle().contains(query.keyword)
                            || place.getSnippet().contains(query.keyword))
                    && (query.category.isEmpty() || categories.contains(place.getTypeDes()))
                    && (query.city.isEmpty() || place.getCityName().contains(query.city))
                    && (bound == null || bound.center.distanceTo(place.getLatLonPoint()) <= bound.radius)) {
                hits.add(place);
            }
        }
        if (bound != null) {
            hits.sort(
                    Comparator.comparingDouble(
                            (PoiItem place) -> bound.center.distanceTo(place.getLatLonPoint())));
        }
        int from = (Math.max(query.pageNum, 1) - 1) * query.pageSize;
        int to = Math.min(from + query.pageSize, hits.size());
        return from < to ? new ArrayList<>(hits.subList(from, to)) : new ArrayList<PoiItem>();
    }

    public static class Query {
        private final String keyword;
        private final String category;
        private final String city;
        private int pageSize = 20;
        private int pageNum = 1;

        public Query(String keyword, String category, String city) {
            this.keyword = keyword == null ? "" : keyword;
            this.category = category == null ? "" : category;
            this.city = city == null ? "" : city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radius;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            this.radius = radiusInMeters;
        }
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int resultCode);

        void onPoiItemSearched(PoiItem item, int resultCode);
    }
}
