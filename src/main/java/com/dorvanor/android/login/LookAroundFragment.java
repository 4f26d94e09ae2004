/*
 * Guest browsing screen: it gets one Baidu location fix, then pages recommended offices near that
 * point into a pull-to-refresh list. The view creation shows a loading dialog and calls
 * startLocate, which leads to onReceiveLocation, then getRecommendOffices, then updateUI and
 * loadComplete. Pull-to-refresh resets to page 0 and locates again, while load-more fetches the
 * next page with the stored coordinates. Tapping a list item only asks the user to log in, and the
 * buttons open sign-in or registration. A "finish_self" broadcast closes the host activity.
 */
package com.dorvanor.android.login;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dorvanor.android.R;
import com.dorvanor.android.activity.TerminalActivity;
import com.dorvanor.android.json.JsonArray;
import com.dorvanor.android.json.JsonObject;
import com.dorvanor.android.json.JsonValue;
import com.dorvanor.android.main.data.CommunityItem;
import com.dorvanor.android.net.INetRequest;
import com.dorvanor.android.net.INetResponse;
import com.dorvanor.android.office.OfficeFragment;
import com.dorvanor.android.service.ServiceProvider;
import com.dorvanor.android.titlebar.ITitleBar;
import com.dorvanor.android.titlebar.TitleBar;
import com.dorvanor.android.titlebar.TitleBarUtils;
import com.dorvanor.android.utils.AppInfo;
import com.dorvanor.android.utils.BaiduLbsUtils;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.ServiceError;
import com.dorvanor.android.view.pulltorefresh.TTPullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/*
 * 随便看看fragment
 */
public class LookAroundFragment extends Fragment implements ITitleBar, TTPullToRefreshListView.OnPullDownListener,
        BDLocationListener {

    /**
     * Shown before the first location request and dismissed in loadComplete after every response.
     */
    protected Dialog dialog;

    @InjectView(R.id.fragment_tb)
    TitleBar fragmentTb;
    @InjectView(R.id.login)
    Button login;

    @InjectView(R.id.list_view)
    TTPullToRefreshListView listView;
    /**
     * Registered in onCreate and unregistered in onDestroy, both through the host activity.
     */
    private BroadcastReceiver receiver;
    /**
     * Grows across pages; it is cleared only when a page-0 response succeeds.
     */
    private List<CommunityItem> mCommunityItems = new ArrayList<>();
    /**
     * True when the last successful page was non-empty; loadComplete uses it to show or hide the
     * auto-load footer.
     */
    private boolean mHasMore;
    private OfficeFragment.CommunityAdapter mAdapter;

    /**
     * Zero-based page index; onRefresh resets it to 0 and onMore increments it before fetching.
     */
    private int mPage;

    private LocationClient mLocClient;

    /**
     * Coordinates of the last fix, or 0 and 0 when locating failed; onMore reuses them without
     * locating again.
     */
    private double mLat;
    private double mLng;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any broadcast with the "finish_self" action closes the host activity, if the fragment is
        // still attached.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

        };
        getActivity().registerReceiver(receiver, new IntentFilter(
                "finish_self"));
    }

    @Override
    public void onDestroy() {

        // The receiver is skipped when the fragment has no activity at this point.
        if (getActivity() != null) {
            getActivity().unregisterReceiver(receiver);
        }
        // Stops any location request still running when the fragment is destroyed.
        if (mLocClient != null) {
            mLocClient.stop();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_look_around, null);
        ButterKnife.inject(this, rootView);
        fragmentTb.setTitleBarListener(this);

        // Uses OfficeFragment's community adapter, which receives the whole item list through
        // setData.
        mAdapter = new OfficeFragment.CommunityAdapter(getActivity());
        listView.setAdapter(mAdapter);
        listView.setOnPullDownListener(this);
        listView.getRefreshableView().setDrawingCacheEnabled(false);
        listView.getRefreshableView().setFadingEdgeLength(0);
        listView.getRefreshableView().setHeaderDividersEnabled(false);
        listView.getRefreshableView().setFooterDividersEnabled(false);
        listView.getRefreshableView().setDivider(null);

        // Guests cannot open an item; every tap only shows a login prompt.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Methods.showToast("请先登录");
            }
        });

        dialog = Methods.createLoadingDialog(getActivity(), "");
        Methods.showDialog(getActivity(), dialog);

        // Loading starts with a location fix; the office request is sent from onReceiveLocation.
        startLocate();
        return rootView;
    }

    private void startLocate() {
        // The client and its options are built once and reused, so a refresh only restarts it.
        if (mLocClient == null) {
            mLocClient = new LocationClient(getActivity());
            mLocClient.registerLocationListener(this);
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true);// 打开gps
            option.setCoorType("bd09ll"); // 设置坐标类型
            // Requests a fix every 1000 ms. onReceiveLocation stops the client after the first
            // result, so in effect one fix is taken per start.
            option.setScanSpan(1000);
            option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
            mLocClient.setLocOption(option);
        }
        // Starting only a stopped client keeps a refresh from restarting a locate that is still
        // running.
        if (!mLocClient.isStarted()) {
            mLocClient.start();
        }
    }

    /**
     * 获取数据
     */
    private void getRecommendOffices() {
        // Callback: a successful page 0 clears the list first; a non-empty page is appended and
        // sets mHasMore, while an empty one clears it and shows a toast only on page 0. For
        // example, 10 items on page 0 and then an empty page 1 leave 10 items, with no toast and
        // no footer.
        ServiceProvider.getRecommendOffices(0, mPage, mLat, mLng,
                new INetResponse() {
                    @Override
                    public void response(INetRequest req, JsonValue obj) {
                        if (obj instanceof JsonObject) {
                            JsonObject map = (JsonObject) obj;
                            if (ServiceError.noError(map)) {
                                if (mPage == 0) {
                                    mCommunityItems.clear();
                                }
                                // Items are read from the nested path data.data of the response
                                // object.
                                JsonArray realData = map.getJsonObject("data")
                                        .getJsonArray("data");
                                if (realData != null && realData.size() > 0) {
                                    mHasMore = true;
                                    mCommunityItems
                                            .addAll(CommunityItem
                                                    .getCommunityFromJsonArray(realData));
                                } else {
                                    if (mPage == 0) {
                                        Methods.showToast(R.string.no_community_toast);
                                    }
                                    mHasMore = false;
                                }
                                updateUI();
                            }
                        }
                        // Called for every response, error or not, so the dialog and the refresh
                        // and load-more indicators are always reset.
                        loadComplete();
                    }
                });
    }

    /*
     * 更新UI
     */
    public void updateUI() {
        // Posts to the UI handler so the adapter is updated on the main thread, whatever thread
        // the response comes on.
        AppInfo.getUIHandler().post(new Runnable() {
            public void run() {
                if (mAdapter != null) {
                    mAdapter.setData(mCommunityItems);
                }
            }
        });
    }

    /*
     * 加载完毕
     */
    public void loadComplete() {
        // Dismissed on every load, not only the first; later calls with the dialog already closed
        // go through Methods.dismissDialog again.
        Methods.dismissDialog(getActivity(), dialog);
        AppInfo.getUIHandler().post(new Runnable() {
            public void run() {
                // listView is null after onDestroyView resets the injections, and a late response
                // then changes nothing.
                if (listView != null) {
                    listView.onRefreshComplete();
                    listView.onLoadMoreComplete();
                    if (mHasMore) {
                        listView.showAutoLoadMore();
                    } else {
                        listView.hideAutoLoadMore();
                    }
                }
            }
        });
    }

    @OnClick(R.id.login)
    protected void clickLogin() {
        SignInActivity.openSignInActivity(getActivity());
    }

    @OnClick(R.id.register)
    protected void clickRegister() {
        // The static flag on RegisterFragment is cleared before the register screen is shown from
        // this guest entry point.
        RegisterFragment.fromLogin = false;
        TerminalActivity.showFragment(getActivity(), RegisterFragment.class, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    @Override
    public void preTitleBar(ViewGroup titleBar) {

    }

    @Override
    public View getLeftView(Context c, ViewGroup parentView) {
        return null;
    }

    @Override
    public View getMiddleView(Context c, ViewGroup parentView) {
        TextView middleView = TitleBarUtils.getTitleView(c);
        middleView.setText("找办公");
        return middleView;
    }

    @Override
    public View getRightView(Context c, ViewGroup parentView) {
        return null;
    }

    @Override
    public void postTitleBar(ViewGroup titleBar) {

    }

    @Override
    public void onRefresh() {
        // Relocating instead of fetching directly means the page-0 request uses a fresh position.
        mPage = 0;
        startLocate();
    }

    @Override
    public void onMore() {
        // The page is incremented before fetching, and the stored coordinates from the last fix
        // are reused.
        mPage++;
        getRecommendOffices();
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        boolean isSuccess = false;
        // Stopped on the first callback, whether or not the fix succeeded or a location came.
        mLocClient.stop();
        // A null location shows no toast, while a non-null one with a failing location type shows
        // locate_failed.
        if (location != null) {
            int errorCode = location.getLocType();
            if (!BaiduLbsUtils.isLocateSuccess(errorCode)) {
                Methods.showToast(R.string.locate_failed);
            } else {
                isSuccess = true;
            }
        }
        if (isSuccess) {
            mLat = location.getLatitude();
            mLng = location.getLongitude();
            getRecommendOffices();
        } else {
            mLat = 0;
            mLng = 0;
            getRecommendOffices();
        }
    }
}
