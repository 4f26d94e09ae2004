/*
 * Stand-in for the Baidu location SDK fix (com.baidu.location.BDLocation), which cannot be had.
 * A plain value made by LocationClient. locType uses the SDK's codes: 61 (GPS fix) and 161
 * (network fix) are successes, 62 (no basis to locate from) is a failure, as
 * utils/BaiduLbsUtils.isLocateSuccess reads them.
 */
package com.baidu.location;

public class BDLocation {

    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkLocation = 161;

    private final int mLocType;
    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;
    private final float mDirection;
    private final String mAddrStr;

    /**
     * Package-private and immutable, unlike the SDK's BDLocation, which has a public constructor
     * and setters; here only LocationClient builds one.
     */
    BDLocation(int locType, double latitude, double longitude, float radius, float direction,
            String addrStr) {
        mLocType = locType;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mDirection = direction;
        mAddrStr = addrStr;
    }

    public int getLocType() {
        return mLocType;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /** Accuracy radius in metres. */
    public float getRadius() {
        return mRadius;
    }

    /** Heading in degrees, clockwise from north. */
    public float getDirection() {
        return mDirection;
    }

    /** Address text, or null when no address was asked for or none is known. */
    public String getAddrStr() {
        return mAddrStr;
    }
}
