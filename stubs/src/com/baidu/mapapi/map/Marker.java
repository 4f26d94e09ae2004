/*
 * Stand-in for the Baidu map SDK marker (com.baidu.mapapi.map.Marker), which cannot be had. There
 * is no renderer: a marker only holds, in memory, the values of the options it was added with and
 * its current position.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {

    private LatLng mPosition;
    final BitmapDescriptor mIcon;
    final boolean mDraggable;
    final float mAnchorX;
    final float mAnchorY;
    final int mZIndex;
    final String mTitle;

    /** Copies the options, so later changes to the same options object do not move this marker. */
    Marker(MarkerOptions options) {
        mPosition = options.mPosition;
        mIcon = options.mIcon;
        mDraggable = options.mDraggable;
        mAnchorX = options.mAnchorX;
        mAnchorY = options.mAnchorY;
        mZIndex = options.mZIndex;
        mTitle = options.mTitle;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
