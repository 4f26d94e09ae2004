/*
 * Stand-in for the Baidu map SDK overlay description (com.baidu.mapapi.map.OverlayOptions), which
 * cannot be had. An options object makes the overlay that BaiduMap.addOverlay keeps.
 */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

    abstract Overlay createOverlay();
}
