/*
 * Stand-in for the Baidu location SDK options (com.baidu.location.LocationClientOption), which
 * cannot be had. Holds the settings the app makes; LocationClient reads openGps and isNeedAddress.
 */
package com.baidu.location;

public class LocationClientOption {

    boolean mOpenGps = false;
    String mCoorType = "gcj02";
    int mScanSpan = 0;
    boolean mIsNeedAddress = false;

    public LocationClientOption() {
    }

    public void setOpenGps(boolean openGps) {
        mOpenGps = openGps;
    }

    public void setCoorType(String coorType) {
        // Stored but never read; no coordinate conversion happens in this stub.
        mCoorType = coorType;
    }

    /** Interval between fixes in ms; this stand-in gives one fix per start() (see LocationClient). */
    public void setScanSpan(int scanSpan) {
        mScanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        mIsNeedAddress = isNeedAddress;
    }
}
