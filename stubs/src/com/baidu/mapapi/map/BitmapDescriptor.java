/*
 * Stand-in for the Baidu map SDK icon handle (com.baidu.mapapi.map.BitmapDescriptor), which cannot
 * be had. Nothing is drawn (there is no map renderer), so it only keeps the drawable resource id
 * it was made from.
 */
package com.baidu.mapapi.map;

public class BitmapDescriptor {

    final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }
}
