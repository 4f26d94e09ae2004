/*
 * Stand-in for the Baidu search SDK reverse geocoding result
 * (com.baidu.mapapi.search.geocode.ReverseGeoCodeResult), which cannot be had. Holds the address
 * text GeoCoder made for a point.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {

    private final String mAddress;

    ReverseGeoCodeResult(ERRORNO error, String address) {
        this.error = error;
        mAddress = address;
    }

    public String getAddress() {
        return mAddress;
    }
}
