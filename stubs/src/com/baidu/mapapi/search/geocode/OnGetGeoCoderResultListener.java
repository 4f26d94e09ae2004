/*
 * Stand-in for the Baidu search SDK geocoding callback
 * (com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener), which cannot be had.
 */
package com.baidu.mapapi.search.geocode;

public interface OnGetGeoCoderResultListener {

    void onGetGeoCodeResult(GeoCodeResult result);

    void onGetReverseGeoCodeResult(ReverseGeoCodeResult result);
}
