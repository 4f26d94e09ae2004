/*
 * Stand-in for the Baidu map SDK point of interest (com.baidu.mapapi.map.MapPoi), which cannot be
 * had. It only appears as the parameter of BaiduMap.OnMapClickListener.onMapPoiClick; with no map
 * data there are no points of interest to tap, so nothing makes one.
 */
package com.baidu.mapapi.map;

public final class MapPoi {
}
