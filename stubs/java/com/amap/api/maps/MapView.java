/*
 * Stand-in for the AMap map SDK (not the real SDK; a renderer is not rebuilt here). The build
 * makes the maps2d stand-in from these same files under com.amap.api.maps2d.
 * MapView is a real View that holds the map; a touch stops a camera animation, a drag moves the
 * camera.
 */
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final AMap map;
    private float downX;
    private float downY;

    public MapView(Context context) {
        super(context);
        map = new AMap(this);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {}

    public void onResume() {}

    public void onPause() {}

    public void onSaveInstanceState(Bundle outState) {}

    public void onDestroy() {
        map.clear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            map.cancelAnimation();
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            map.dragBy(event.getX() - downX, event.getY() - downY);
        }
        return true;
    }
}
