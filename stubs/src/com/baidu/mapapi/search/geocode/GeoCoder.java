/*
 * Stand-in for the Baidu search SDK geocoder (com.baidu.mapapi.search.geocode.GeoCoder), which
 * cannot be had. No address database is available, so reverse geocoding does not find a street
 * address: reverseGeoCode answers asynchronously on the main looper with a result whose error is
 * NO_ERROR and whose address is the point's coordinates written as text,
 * "纬度 <latitude>, 经度 <longitude>" (six decimals). After destroy no answer is delivered.
 */
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.Locale;

public class GeoCoder {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener mListener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        mListener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        LatLng location = option.mLocation;
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult(SearchResult.ERRORNO.NO_ERROR,
                String.format(Locale.US, "纬度 %.6f, 经度 %.6f", location.latitude, location.longitude));
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onGetReverseGeoCodeResult(result);
                }
            }
        });
        return true;
    }

    public void destroy() {
        mMainHandler.removeCallbacksAndMessages(null);
        mListener = null;
    }
}
