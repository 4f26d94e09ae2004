/*
 * Stand-in for the Baidu map SDK map controller (com.baidu.mapapi.map.BaiduMap), which cannot be
 * had. No map is rendered: the map keeps its state in memory (centre, zoom, own-location data, the
 * overlays added and the info window shown) and calls the listeners the app sets.
 * - animateMapStatus applies the change at once (no animation).
 * - addOverlay returns the Marker made from the options; clear removes every overlay and the info
 *   window, as the real map does.
 * - showInfoWindow puts the window's view into the MapView (centred, as the map centre is where
 *   the app moves the camera), hideInfoWindow takes it out.
 * - The map-loaded callback runs after the MapView's first layout.
 * - Nothing turns touches into coordinates, so performMapClick (not in the real SDK) lets a test
 *   tap the map at a point; it calls the click listener as a tap there would.
 */
package com.baidu.mapapi.map;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    private final MapView mMapView;

    private LatLng mTarget;
    private float mZoom = 12.0f;
    private MyLocationData mLocationData;
    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private InfoWindow mInfoWindow;

    private OnMarkerDragListener mMarkerDragListener;
    private OnMapClickListener mMapClickListener;
    private OnMapLoadedCallback mMapLoadedCallback;

    BaiduMap(MapView mapView) {
        mMapView = mapView;
    }

    public void animateMapStatus(MapStatusUpdate update) {
        if (update.mTarget != null) {
            mTarget = update.mTarget;
        }
        if (!Float.isNaN(update.mZoom)) {
            mZoom = update.mZoom;
        }
    }

    public void setMyLocationData(MyLocationData data) {
        mLocationData = data;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.createOverlay();
        mOverlays.add(overlay);
        return overlay;
    }

    public void clear() {
        mOverlays.clear();
        hideInfoWindow();
    }

    public void showInfoWindow(InfoWindow infoWindow) {
        hideInfoWindow();
        mInfoWindow = infoWindow;
        if (infoWindow.mView.getParent() instanceof ViewGroup) {
            ((ViewGroup) infoWindow.mView.getParent()).removeView(infoWindow.mView);
        }
        mMapView.addView(infoWindow.mView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER));
    }

    public void hideInfoWindow() {
        if (mInfoWindow != null) {
            mMapView.removeView(mInfoWindow.mView);
            mInfoWindow = null;
        }
    }

    /**
     * Stored but never called: nothing here drags a marker, unlike the SDK, which reports drags of
     * draggable markers.
     */
    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mMarkerDragListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mMapLoadedCallback = callback;
    }

    /** Not in the real SDK: plays a tap on the map at the given point (see the file comment). */
    public void performMapClick(LatLng point) {
        if (mMapClickListener != null) {
            mMapClickListener.onMapClick(point);
        }
    }

    /** Called by MapView once it has been laid out. */
    void onMapLoaded() {
        if (mMapLoadedCallback != null) {
            mMapLoadedCallback.onMapLoaded();
        }
    }

    /** Called by MapView.onDestroy: the map forgets everything. */
    void destroy() {
        clear();
        mLocationData = null;
        mMarkerDragListener = null;
        mMapClickListener = null;
        mMapLoadedCallback = null;
    }

    public interface OnMarkerDragListener {
        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);

        void onMarkerDragStart(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        /**
         * Never called in this stub; performMapClick only calls onMapClick, while the SDK calls
         * this when a point of interest is tapped.
         */
        boolean onMapPoiClick(MapPoi poi);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }
}
