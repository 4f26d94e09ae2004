/*
 * Stand-in for the Baidu map SDK icon factory (com.baidu.mapapi.map.BitmapDescriptorFactory),
 * which cannot be had. Only fromResource is called (office/OfficePositionFragment).
 */
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
