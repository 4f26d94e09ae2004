/*
 * Stand-in for the Baidu map SDK marker description (com.baidu.mapapi.map.MarkerOptions), which
 * cannot be had. Chained setters for the values office/OfficePositionFragment sets; the marker
 * made from it copies them.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions extends OverlayOptions {

    LatLng mPosition;
    BitmapDescriptor mIcon;
    boolean mDraggable;
    float mAnchorX = 0.5f;
    float mAnchorY = 1.0f;
    int mZIndex;
    String mTitle;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        mDraggable = draggable;
        return this;
    }

    public MarkerOptions anchor(float anchorX, float anchorY) {
        mAnchorX = anchorX;
        mAnchorY = anchorY;
        return this;
    }

    public MarkerOptions zIndex(int zIndex) {
        mZIndex = zIndex;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    @Override
    Overlay createOverlay() {
        // Makes a marker even with no position or icon set; the real SDK throws when either is
        // missing.
        return new Marker(this);
    }
}
