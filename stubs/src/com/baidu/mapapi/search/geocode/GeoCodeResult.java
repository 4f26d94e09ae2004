/*
 * Stand-in for the Baidu search SDK forward geocoding result
 * (com.baidu.mapapi.search.geocode.GeoCodeResult), which cannot be had. It only appears in
 * OnGetGeoCoderResultListener; the app asks for reverse geocoding only, so none is ever made.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
