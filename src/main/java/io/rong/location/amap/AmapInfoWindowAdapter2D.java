/*
 * Builds the preview marker's info window for the 2D engine as one inflated TextView.
 */
package io.rong.location.amap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.Marker;

import io.rong.locationKit.R;

/** 位置消息预览的信息窗: shows the marker's title. */
public class AmapInfoWindowAdapter2D implements AMap.InfoWindowAdapter {
    private final Context mContext;

    public AmapInfoWindowAdapter2D(Context context) {
        mContext = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // A new view is inflated on every call; it has no parent, so the map can attach it.
        TextView view = (TextView) LayoutInflater.from(mContext).inflate(R.layout.rc_location_info_window, null);
        // A marker with a null title shows an empty window, since TextView treats null text as
        // empty.
        view.setText(marker.getTitle());
        return view;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // No separate contents: the whole window comes from getInfoWindow.
        return null;
    }
}
