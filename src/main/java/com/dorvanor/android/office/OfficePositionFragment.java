/*
 * Shows a map on which the user sees and picks an office position, with its street address in an
 * info window above a draggable marker. Arguments supply a starting latitude, longitude and
 * address. When those coordinates are valid the map centres on them; otherwise the location client
 * takes one device fix and uses it. Tapping the map or dragging the marker moves mCurrentPosition,
 * redraws the marker and starts a reverse geocode, whose callback fills mCurrentAddress and
 * reopens the info window. The map view's lifecycle calls are forwarded from the fragment's own.
 */
package com.dorvanor.android.office;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.dorvanor.android.R;
import com.dorvanor.android.titlebar.ITitleBar;
import com.dorvanor.android.titlebar.TitleBar;
import com.dorvanor.android.titlebar.TitleBarUtils;
import com.dorvanor.android.utils.AppInfo;
import com.dorvanor.android.utils.BaiduLbsUtils;
import com.dorvanor.android.utils.ClickUtil;
import com.dorvanor.android.utils.Methods;

public class OfficePositionFragment extends Fragment
        implements ITitleBar, BDLocationListener, BaiduMap.OnMarkerDragListener, OnGetGeoCoderResultListener
        , BaiduMap.OnMapClickListener, BaiduMap.OnMapLoadedCallback {
    public static final String ARGS_LBS_LATITUDE = "lbs_latitude";
    public static final String ARGS_LBS_LONGITUDE = "lbs_longitude";
    public static final String ARGS_LBS_ADDRESS = "lbs_address";
    /**
     * Marks an unset latitude or longitude; 360 lies outside both valid ranges (latitude ±90,
     * longitude ±180).
     */
    public static final double INVALID_LAT_LON_VALUE = 360.0;

    //默认地图的比例尺
    private static final int DEFAULT_MAP_ZOOM_LEVEL = 15;
    @InjectView(R.id.title_bar)
    TitleBar mTitleBar;
    @InjectView(R.id.map_view)
    MapView mMapView;

    /**
     * 地图对象
     */
    private BaiduMap mBaiduMap;

    /**
     * 定位对象
     */
    private LocationClient mLocClient;

    /**
     * 传入的经纬度
     */
    private double longitude, latitude;

    /**
     * The one marker on the map. Null means showMarker must re-add it from mPositionMarkerOptions,
     * as happens after onResume clears the map.
     */
    private Marker mPositionMarker;
    private MarkerOptions mPositionMarkerOptions;

    /**
     * 当前位置，地址
     */
    private LatLng mCurrentPosition;
    /**
     * Starting position and address, taken from the arguments or from the first location fix.
     * mCurrentPosition and mCurrentAddress then follow the user's moves.
     */
    private LatLng mOriginPosition;
    private String mCurrentAddress = "";
    private String mOriginAddress = "";

    /**
     * 用于显示地址
     */
    private ViewHolder mPositionViewHolder;

    /**
     * 地址搜索对象
     */
    private GeoCoder mSearch;
    /**
     * Lets onResume skip redrawing on the first resume, because initMarkerAndInfo already
     * schedules that drawing.
     */
    private boolean isFirst = true;
    private boolean hasSetLocationInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_office_position, null);
        ButterKnife.inject(this, view);
        mTitleBar.setTitleBarListener(this);

        // initData must run before initView, because initMarkerAndInfo reads the mCurrentPosition
        // that initData sets from the arguments.
        initData();
        initView();

        return view;
    }

    private void initData() {
        Bundle bundle = getArguments();

        // Without arguments mCurrentPosition stays null, so initMarkerAndInfo falls back to
        // locating the device.
        if (bundle != null) {
            // Bundle.getDouble returns 0.0 for a missing key, so absent coordinates become (0, 0)
            // rather than the sentinel and count as a set position.
            longitude = bundle.getDouble(ARGS_LBS_LONGITUDE);
            latitude = bundle.getDouble(ARGS_LBS_LATITUDE);
            mOriginAddress = bundle.getString(ARGS_LBS_ADDRESS);
            mCurrentAddress = mOriginAddress;
            mOriginPosition = new LatLng(latitude, longitude);
            mCurrentPosition = mOriginPosition;
            hasSetLocationInfo = !TextUtils.isEmpty(mOriginAddress) && INVALID_LAT_LON_VALUE != longitude && INVALID_LAT_LON_VALUE != latitude;
        }
    }

    private void initView() {
        //初始化弹出内容的view
        View view = View.inflate(getActivity(), R.layout.office_position_info_view, null);
        mPositionViewHolder = new ViewHolder(view);

        //不显示缩放控件
        mMapView.showZoomControls(false);
        mBaiduMap = mMapView.getMap();
        //设置默认比例尺
        MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(DEFAULT_MAP_ZOOM_LEVEL);
        mBaiduMap.animateMapStatus(u);

        //初始化定位图标
        mPositionMarkerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.location_icon)).draggable(true)
                .anchor(0.5f, 0.5f).zIndex(Integer.MAX_VALUE).title("我的位置");

        // These callbacks drive every later position change: drag end and map taps move the
        // marker, and map load places the scale control. The GeoCoder listener delivers reverse
        // geocode results to onGetReverseGeoCodeResult.
        mBaiduMap.setOnMarkerDragListener(this);
        mBaiduMap.setOnMapClickListener(this);
        mBaiduMap.setOnMapLoadedCallback(this);
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(this);

        initMarkerAndInfo();
    }

    private void initMarkerAndInfo() {
        if (!Methods.isFragmentAviable(this)) {
            return;
        }

        // Posting to the UI handler runs this after onCreateView has returned. It either starts a
        // location lookup or centres on and shows the known position directly.
        AppInfo.getUIHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!haveSetLocationInfo()) {
                    startLocate();
                } else {
                    MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(mCurrentPosition);
                    mBaiduMap.animateMapStatus(u);
                    //在地图上显示图标
                    showMarker();

                    //弹出信息窗口
                    showInfoWindow();
                }
            }
        });
    }

    /**
     * 是否已经设置了位置信息
     */
    private boolean haveSetLocationInfo() {
        // True only if neither coordinate is the sentinel; an address alone is no point to show.
        return mCurrentPosition != null && INVALID_LAT_LON_VALUE != mCurrentPosition.longitude && INVALID_LAT_LON_VALUE != mCurrentPosition.latitude;
    }

    private void startLocate() {
        // The client is built once and reused; later calls only restart it when it is stopped.
        // bd09ll asks for coordinates in the Baidu map's own system, so fixes need no conversion.
        // The 1000 ms scan span asks for repeated fixes, but onReceiveLocation stops the client
        // after the first non-null one.
        if (mLocClient == null) {
            mLocClient = new LocationClient(getActivity());
            mLocClient.registerLocationListener(this);
            LocationClientOption option = new LocationClientOption();
            //打开gps
            option.setOpenGps(true);
            option.setCoorType("bd09ll");
            //设置扫描间隔，单位是毫秒
            option.setScanSpan(1000);
            option.setIsNeedAddress(true);
            mLocClient.setLocOption(option);
        }

        if (!mLocClient.isStarted()) {
            mLocClient.start();
        }
    }

    @Override
    public void onDestroyView() {
        // mLocClient exists only if startLocate has run.
        if (mLocClient != null) {
            mLocClient.stop();
        }

        mMapView.onDestroy();
        mSearch.destroy();

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        mMapView.onResume();
        // Clearing the map removes every overlay, including the marker, so the stale reference is
        // dropped and showMarker adds a fresh marker.
        mBaiduMap.clear();
        mPositionMarker = null;

        //如果不是第一次激活,需要重新显示在地图上
        if (!isFirst) {
            if (haveSetLocationInfo()) {
                showMarker();
                //弹出信息窗口
                showInfoWindow();
            }
        }
        isFirst = false;

        super.onResume();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void preTitleBar(ViewGroup titleBar) {

    }

    @Override
    public View getLeftView(Context c, ViewGroup parentView) {
        ImageView backView = TitleBarUtils.getLeftBackView(c);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rapid double taps are ignored so finish is not called twice.
                if (!ClickUtil.isFastDoubleClick()) {
                    getActivity().finish();
                }
            }
        });

        return backView;
    }

    @Override
    public View getMiddleView(Context c, ViewGroup parentView) {
        TextView titleView = TitleBarUtils.getTitleView(c);
        titleView.setText("写字楼位置");
        return titleView;
    }

    @Override
    public View getRightView(Context c, ViewGroup parentView) {
        return null;
    }

    @Override
    public void postTitleBar(ViewGroup titleBar) {

    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // A null fix, or one arriving after mMapView is gone, is ignored. The client is stopped on
        // any non-null fix, success or failure, so a failed lookup is not retried here.
        if (location != null && mMapView != null) {
            //停止定位
            mLocClient.stop();
            int errorCode = location.getLocType();

            //定位失败
            if (!BaiduLbsUtils.isLocateSuccess(errorCode)) {
                Methods.showToast(R.string.locate_failed);
            } else {
                //经纬度
                MyLocationData locData = new MyLocationData.Builder()
                        .accuracy(location.getRadius())
                                // 此处设置开发者获取到的方向信息，顺时针0-360
                        .direction(location.getDirection())
                        .latitude(location.getLatitude())
                        .longitude(location.getLongitude())
                        .build();
                mBaiduMap.setMyLocationData(locData);
                LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(position);
                mBaiduMap.animateMapStatus(u);

                //初始化当前的位置信息
                mOriginAddress = mCurrentAddress = location.getAddrStr();
                // The fix becomes the origin. setCurrentPositon then draws the marker and asks the
                // geocoder for an address, which replaces the location client's address when it
                // arrives.
                mOriginPosition = position;
                setCurrentPositon(position);
            }
        }
    }

    /**
     * 更新当前位置，显示图标并获取地址
     */
    private void setCurrentPositon(LatLng positon) {
        mCurrentPosition = positon;

        showMarker();
        loadAddress();
    }

    /**
     * Adds the overlay on the first call or after a clear, otherwise moves the existing marker;
     * does nothing while no position is known.
     */
    private void showMarker() {
        if (null != mCurrentPosition) {
            if (mPositionMarker == null) {
                mPositionMarkerOptions.position(mCurrentPosition);
                mPositionMarker = (Marker) mBaiduMap.addOverlay(mPositionMarkerOptions);
            } else {
                mPositionMarker.setPosition(mCurrentPosition);
            }
        }
    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // The marker's final point becomes the current position and is reverse geocoded.
        setCurrentPositon(marker.getPosition());
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        // The window stays hidden while the marker moves and reopens once the new address arrives.
        hideInfoWindow();
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        // A null or failed result sets a fixed prompt text, so after a failure the window still
        // reappears at the new point.
        if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
            mCurrentAddress = result.getAddress();
        } else {
            mCurrentAddress = "地址获取失败请手动编辑";
        }

        if (!TextUtils.isEmpty(mCurrentAddress)) {
            showInfoWindow();
        }
    }

    private void showInfoWindow() {
        if (!TextUtils.isEmpty(mCurrentAddress) && null != mCurrentPosition) {
            mPositionViewHolder.mPositionInfoTv.setText(mCurrentAddress);
            // The same inflated holder view is reused for every window; only its text changes.
            InfoWindow infoWindow = new InfoWindow(mPositionViewHolder.mPositionInfoView, mCurrentPosition, -1);
            mBaiduMap.showInfoWindow(infoWindow);
        }
    }

    private void hideInfoWindow() {
        mBaiduMap.hideInfoWindow();
    }

    /**
     * 根据位置信息获取地址
     */
    private void loadAddress() {
        // Asynchronous: each request answers in onGetReverseGeoCodeResult. With several requests
        // in quick succession, whichever result arrives last sets mCurrentAddress.
        mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(mCurrentPosition));
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Tapping anywhere on the map moves the marker there and fetches that point's address.
        hideInfoWindow();
        setCurrentPositon(latLng);
    }

    @Override
    public boolean onMapPoiClick(MapPoi mapPoi) {
        return false;
    }

    @Override
    public void onMapLoaded() {
        // Runs after layout, when getHeight is known. It places the scale control 60 units from
        // the left and 30 above the bottom, converted by Methods.computePixelsWithDensity.
        mMapView.setScaleControlPosition(new Point(Methods.computePixelsWithDensity(60), mMapView.getHeight() - Methods.computePixelsWithDensity(30)));
    }

    /**
     * Binds the info window's views once, so showInfoWindow only sets text.
     */
    static class ViewHolder {
        @InjectView(R.id.position_info_tv)
        TextView mPositionInfoTv;

        @InjectView(R.id.position_info_view)
        LinearLayout mPositionInfoView;

        ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
