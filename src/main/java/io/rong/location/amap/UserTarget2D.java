package io.rong.location.amap;

import android.widget.ImageView;

import com.amap.api.maps2d.model.Marker;

/** 实时位置共享中的一个用户: the avatar in the screen's bar and the marker on the map. */
public class UserTarget2D {
    private ImageView targetView;
    private Marker targetMarker;

    public ImageView getTargetView() {
        return targetView;
    }

    public void setTargetView(ImageView targetView) {
        this.targetView = targetView;
    }

    public Marker getTargetMarker() {
        return targetMarker;
    }

    public void setTargetMarker(Marker targetMarker) {
        this.targetMarker = targetMarker;
    }
}
