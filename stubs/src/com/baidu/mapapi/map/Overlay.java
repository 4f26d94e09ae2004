/*
 * Stand-in for the Baidu map SDK overlay base (com.baidu.mapapi.map.Overlay), which cannot be had.
 * The type BaiduMap.addOverlay returns; Marker is the only kind the app adds.
 */
package com.baidu.mapapi.map;

public abstract class Overlay {
}
