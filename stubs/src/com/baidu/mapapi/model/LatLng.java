/*
 * Stand-in for the Baidu map SDK coordinate (com.baidu.mapapi.model.LatLng), which cannot be had.
 * An immutable latitude/longitude pair, as the app builds and reads it.
 */
package com.baidu.mapapi.model;

public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
