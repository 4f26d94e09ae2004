/*
 * Stand-in for the Baidu map SDK info window (com.baidu.mapapi.map.InfoWindow), which cannot be
 * had. Holds the view to show, the point it belongs to and its vertical offset in pixels.
 */
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {

    final View mView;
    final LatLng mPosition;
    final int mYOffset;

    public InfoWindow(View view, LatLng position, int yOffset) {
        mView = view;
        mPosition = position;
        mYOffset = yOffset;
    }
}
