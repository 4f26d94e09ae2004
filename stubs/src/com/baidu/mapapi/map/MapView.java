/*
 * Stand-in for the Baidu map SDK map view (com.baidu.mapapi.map.MapView), which cannot be had.
 * There is no map renderer: the view draws nothing of its own and only holds the views of an info
 * window shown on its BaiduMap. It can be declared in a layout ((Context, AttributeSet)
 * constructor). Its map reports "loaded" after the first layout, when the view has a size. The
 * life-cycle calls only record the state; onDestroy clears the map.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final BaiduMap mMap = new BaiduMap(this);
    private boolean mZoomControlsShown = true;
    private Point mScaleControlPosition;
    private boolean mLoaded = false;
    private boolean mResumed = false;
    private boolean mDestroyed = false;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return mMap;
    }

    /**
     * Only stores the flag; the real SDK view shows or hides its zoom buttons.
     */
    public void showZoomControls(boolean show) {
        mZoomControlsShown = show;
    }

    public void setScaleControlPosition(Point position) {
        mScaleControlPosition = position;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!mLoaded && !mDestroyed) {
            mLoaded = true;
            // Posted so the callback runs after this layout pass, with getHeight() known.
            post(new Runnable() {
                @Override
                public void run() {
                    if (!mDestroyed) {
                        mMap.onMapLoaded();
                    }
                }
            });
        }
    }

    public void onResume() {
        mResumed = true;
    }

    public void onPause() {
        mResumed = false;
    }

    public void onDestroy() {
        mDestroyed = true;
        mResumed = false;
        mMap.destroy();
    }
}
