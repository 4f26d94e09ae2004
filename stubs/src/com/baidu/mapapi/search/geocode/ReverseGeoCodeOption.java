/*
 * Stand-in for the Baidu search SDK reverse geocoding request
 * (com.baidu.mapapi.search.geocode.ReverseGeoCodeOption), which cannot be had. Holds the point to
 * look up.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class ReverseGeoCodeOption {

    LatLng mLocation;

    public ReverseGeoCodeOption() {
    }

    public ReverseGeoCodeOption location(LatLng location) {
        mLocation = location;
        return this;
    }
}
