/*
 * Stand-in for the Baidu map SDK camera change (com.baidu.mapapi.map.MapStatusUpdate), which cannot
 * be had. Holds a new centre or a new zoom level; BaiduMap.animateMapStatus applies it at once.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {

    /** New centre, or null to keep the current one. */
    final LatLng mTarget;
    /** New zoom level, or NaN to keep the current one. */
    final float mZoom;

    MapStatusUpdate(LatLng target, float zoom) {
        mTarget = target;
        mZoom = zoom;
    }
}
