/*
 * Stand-in for the Baidu location SDK client (com.baidu.location.LocationClient), which cannot be
 * had. This machine has no location hardware or network locating; the position comes from a
 * setting on the machine instead: the Java system properties "location.latitude" and
 * "location.longitude" (decimal degrees, e.g. -Dlocation.latitude=39.915 -Dlocation.longitude=116.404).
 * - start() delivers one BDLocation to the registered listeners, asynchronously on the main
 *   looper. The callers stop the client after the first fix, so one fix per start() replaces the
 *   periodic scan.
 * - When both properties are set to numbers, the fix succeeds: locType 61 (GPS) if the options
 *   open GPS, else 161 (network), with those coordinates, radius 0 and direction 0; when the
 *   options ask for an address, the address is the coordinates written as text,
 *   "纬度 <latitude>, 经度 <longitude>" (as the GeoCoder stand-in does).
 * - Otherwise the fix fails: locType 62 (no basis to locate from), coordinates 0,0, no address.
 * - stop() before the delivery cancels it. The properties are read when the fix is delivered.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {

    private static final String PROPERTY_LATITUDE = "location.latitude";
    private static final String PROPERTY_LONGITUDE = "location.longitude";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted = false;

    private final Runnable mDeliverFix = new Runnable() {
        @Override
        public void run() {
            if (!mStarted) {
                return;
            }
            BDLocation location = locate();
            for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
                listener.onReceiveLocation(location);
            }
        }
    };

    /**
     * The context is ignored; the SDK's client uses it to reach its location service.
     */
    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void start() {
        mStarted = true;
        mMainHandler.removeCallbacks(mDeliverFix);
        mMainHandler.post(mDeliverFix);
    }

    public void stop() {
        mStarted = false;
        mMainHandler.removeCallbacks(mDeliverFix);
    }

    /** Builds the fix from the machine's location setting. */
    private BDLocation locate() {
        String latitudeText = System.getProperty(PROPERTY_LATITUDE);
        String longitudeText = System.getProperty(PROPERTY_LONGITUDE);
        if (latitudeText != null && longitudeText != null) {
            try {
                // Coordinates are returned exactly as set, whatever coordinate type the options
                // name; the SDK converts its fixes to that type.
                double latitude = Double.parseDouble(latitudeText.trim());
                double longitude = Double.parseDouble(longitudeText.trim());
                String address = mOption.mIsNeedAddress
                        ? String.format(Locale.US, "纬度 %.6f, 经度 %.6f", latitude, longitude)
                        : null;
                int locType = mOption.mOpenGps ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
                return new BDLocation(locType, latitude, longitude, 0f, 0f, address);
            } catch (NumberFormatException e) {
                // A setting that is not a number gives no position, like an unset one.
            }
        }
        return new BDLocation(BDLocation.TypeCriteriaException, 0, 0, 0f, 0f, null);
    }
}
