/*
 * Second step of a multi-step profile form, for choosing a work community. It reads a
 * CompleteInfoItem from the "info" argument and shows its community in a list header. The user can
 * pick a community from a selection screen, tap a nearby recommended community in the list, or
 * type a new community name. The choice is held in community and communityId and is written into
 * the item only when the user goes to the next step or goes back. The nearby list loads after a
 * Baidu location fix, which is requested when the selection screen is cancelled, and then pages
 * through recommended offices.
 */
package com.dorvanor.android.completeinfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dorvanor.android.R;
import com.dorvanor.android.activity.TerminalActivity;
import com.dorvanor.android.activity.base.BaseFragmentActivity;
import com.dorvanor.android.img.recycling.LoadOptions;
import com.dorvanor.android.json.JsonArray;
import com.dorvanor.android.json.JsonObject;
import com.dorvanor.android.json.JsonValue;
import com.dorvanor.android.main.data.CommunityItem;
import com.dorvanor.android.net.INetRequest;
import com.dorvanor.android.net.INetResponse;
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

public class CompleteStepTwoFragment extends Fragment implements ITitleBar, BaseFragmentActivity.IOnBackPressedListener, TTPullToRefreshListView.OnPullDownListener, BDLocationListener {
    /**
     * Request code for opening the third step; an OK result from it replaces completeInfoItem so
     * later edits are kept.
     */
    public static final int REQUEST_CODE_SECOND_STEP = 112;
    public static final int REQUEST_CODE_SELECT_COMMUNITY = 122;

    @InjectView(R.id.list_view)         TTPullToRefreshListView listView;
    @InjectView(R.id.fragment_tb)       TitleBar fragmentTb;

    /**
     * Holds every page fetched so far; only a page-0 response clears it, and the adapter receives
     * a copy on the UI thread.
     */
    private List<CommunityItem> mCommunityItems = new ArrayList<>();
    private CommunityItemAdapter mAdapter;
    /**
     * Zero-based page index: onRefresh resets it to 0 and onMore increments it.
     */
    private int mPage;
    private boolean mHasMore;

    private LocationClient mLocClient;
    /**
     * Coordinates for the recommendation request; a failed or null fix sets both to 0 rather than
     * leaving stale values.
     */
    private double mLat;
    private double mLng;

    private CompleteInfoItem completeInfoItem;

    /**
     * The pending community choice, filled from the item by initView, then overwritten by the
     * selection screen or by a row tap.
     */
    private String community;
    private int communityId;

    private TextView nearbyHint;
    private TextView nearbyTitle;
    private TextView name;
    private LinearLayout communityLayout;
    private EditText communityEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The item is stored under the same "info" key that both the next and back paths use.
        if (getArguments() != null) {
            completeInfoItem = (CompleteInfoItem) getArguments().getSerializable("info");
        }
        View v = inflater.inflate(R.layout.fragment_complete_step_two, null);
        ButterKnife.inject(this, v);
        // Back presses reach onBackPressed only when the host is a BaseFragmentActivity.
        if (getActivity() instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) getActivity()).setOnBackPressedListener(this);
        }
        fragmentTb.setTitleBarListener(this);
        listView.getRefreshableView().setDivider(null);
        listView.setOnPullDownListener(this);
        mAdapter = new CommunityItemAdapter(getActivity());
        listView.setAdapter(mAdapter);
        View header = inflater.inflate(R.layout.fragment_complete_step_two_header, null);
        listView.getRefreshableView().addHeaderView(header);
        // Pull-down refresh is disabled, so the list starts empty; the first load begins from the
        // cancelled-selection branch of onActivityResult.
        listView.setRefreshEnabled(false);
        name = (TextView) header.findViewById(R.id.name);
        nearbyHint = (TextView) header.findViewById(R.id.nearby_community_hint);
        nearbyTitle = (TextView) header.findViewById(R.id.nearby_community_title);
        communityLayout = (LinearLayout) header.findViewById(R.id.commnity_layout);
        communityEdit = (EditText) header.findViewById(R.id.community_edit);
        communityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The result comes back to onActivityResult under REQUEST_CODE_SELECT_COMMUNITY.
                bundle.putBoolean("from_guide", true);
                TerminalActivity.showFragmentForResult(CompleteStepTwoFragment.this, SelectCommunityFragment.class, bundle, REQUEST_CODE_SELECT_COMMUNITY);
            }
        });

        initView();
        return v;
    }

    private void startLocate() {
        // The client is built and configured once; later calls only restart it if it has stopped.
        if (mLocClient == null) {
            mLocClient = new LocationClient(getActivity());
            mLocClient.registerLocationListener(this);
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true);// 打开gps
            option.setCoorType("bd09ll"); // 设置坐标类型
            // A 1000 ms scan span gives repeated fixes, which is why onReceiveLocation stops the
            // client after the first one.
            option.setScanSpan(1000);
            option.setIsNeedAddress(true);
            mLocClient.setLocOption(option);
        }
        if (!mLocClient.isStarted()) {
            mLocClient.start();
        }
    }

    private void getRecommendOffices() {
        ServiceProvider.getRecommendOffices(0, mPage, mLat, mLng, new INetResponse() {
            @Override
            public void response(INetRequest req, JsonValue obj) {
                if (obj instanceof JsonObject) {
                    JsonObject map = (JsonObject) obj;
                    if (ServiceError.noError(map)) {
                        // A page-0 response replaces the earlier results, so a refresh does not
                        // duplicate rows; later pages append.
                        if (mPage == 0) {
                            mCommunityItems.clear();
                        }
                        JsonArray realData = map.getJsonObject("data").getJsonArray("data");
                        // An empty or missing page ends paging. For example, if page 2 returns 0
                        // items, mHasMore becomes false and loadComplete hides auto load-more.
                        if (realData == null || realData.size() <= 0) {
                            mHasMore = false;
                        } else {
                            mHasMore = true;
                            mCommunityItems.addAll(CommunityItem.getCommunityFromJsonArray(realData));
                        }
                        updateUI();
                    }
                }
                // Runs on every response, including errors and non-object replies, so the refresh
                // and load-more indicators are reset; an error leaves mHasMore at its previous
                // value.
                loadComplete();
            }
        });
    }

    private void updateUI() {
        AppInfo.getUIHandler().post(new Runnable() {
            @Override
            public void run() {
                // setData copies the list into the adapter's own list, so the adapter holds a
                // separate copy of the rows.
                mAdapter.setData(mCommunityItems);
            }
        });
    }

    public void loadComplete() {
        AppInfo.getUIHandler().post(new Runnable() {
            @Override
            public void run() {
                // The view may be destroyed before this posted runnable runs, because
                // ButterKnife.reset nulls listView in onDestroyView.
                if (listView == null) return;
                listView.onRefreshComplete();
                listView.onLoadMoreComplete();
                if (mHasMore) {
                    listView.showAutoLoadMore();
                } else {
                    listView.hideAutoLoadMore();
                }
            }
        });
    }

    private void initView() {
        // The header name is set only when the item has a community name, but the id and name are
        // copied in either case, so going back without a change returns the same values.
        if (!TextUtils.isEmpty(completeInfoItem.communityName)) {
            name.setText(completeInfoItem.communityName);
        }
        community = completeInfoItem.communityName;
        communityId = completeInfoItem.communityId;
        communityEdit.setText(completeInfoItem.newCommunityName);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The third step's result replaces the whole item here.
            if (requestCode == REQUEST_CODE_SECOND_STEP) {
                if (data != null) {
                    completeInfoItem = (CompleteInfoItem) data.getSerializableExtra("info");
                }
            } else if (requestCode == REQUEST_CODE_SELECT_COMMUNITY) {
                if (data != null) {
                    community = data.getStringExtra("community_name");
                    // When the extra is missing, the id falls back to 0.
                    communityId = data.getIntExtra("community_id", 0);
                    name.setText(community);
                }
            }
        } else if (resultCode == CompleteStepOneFragment.SPECIAL_RESULT_CODE) {
            getActivity().setResult(CompleteStepOneFragment.SPECIAL_RESULT_CODE, new Intent());
            getActivity().finish();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Cancelling the selection screen switches the header to the nearby title and starts
            // locating, and the first fix triggers the first recommendation load.
            if (requestCode == REQUEST_CODE_SELECT_COMMUNITY) {
                nearbyHint.setVisibility(View.GONE);
                nearbyTitle.setVisibility(View.VISIBLE);
                startLocate();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the injected views here is what the null check in loadComplete guards against.
        ButterKnife.reset(this);
    }

    @Override
    public void preTitleBar(ViewGroup titleBar) {

    }

    @Override
    public View getLeftView(Context c, ViewGroup parentView) {
        ImageView backView = TitleBarUtils.getLeftBackView(getActivity());
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickBack();
            }
        });
        return backView;
    }

    @Override
    public View getMiddleView(Context c, ViewGroup parentView) {
        TextView titleView = TitleBarUtils.getTitleView(getActivity());
        titleView.setText("工作社区");
        return titleView;
    }

    @Override
    public View getRightView(Context c, ViewGroup parentView) {
        View nextView = TitleBarUtils.getRightTextView(getActivity(), "下一步");
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item gets the community picked here, or the one it came with when nothing
                // was picked.
                completeInfoItem.communityName = community;
                completeInfoItem.communityId = communityId;
                completeInfoItem.newCommunityName = communityEdit.getText().toString();
                Bundle bundle = new Bundle();
                bundle.putSerializable("info", completeInfoItem);
                // The next step's result arrives under REQUEST_CODE_SECOND_STEP.
                TerminalActivity.showFragmentForResult(CompleteStepTwoFragment.this, CompleteStepThirdFragment.class, bundle, REQUEST_CODE_SECOND_STEP);
            }
        });
        return nextView;
    }

    @Override
    public void postTitleBar(ViewGroup titleBar) {

    }

    @Override
    public boolean onBackPressed() {
        clickBack();
        // clickBack has already finished the activity, so the press is reported as handled.
        return true;
    }

    /**
     * Going back also saves: the pending choice and the typed name go into the item, which is
     * returned with RESULT_OK.
     */
    private void clickBack() {
        completeInfoItem.communityName = community;
        completeInfoItem.communityId = communityId;
        completeInfoItem.newCommunityName = communityEdit.getText().toString();
        Intent intent = new Intent();
        intent.putExtra("info", completeInfoItem);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        boolean success = false;
        // The client was set to report every 1000 ms, so it is stopped on the first callback, null
        // or not, to get a single fix and a single request per refresh.
        mLocClient.stop();
        // A null location counts as a failure without a toast; the toast appears only when a fix
        // arrives with a failing location type.
        if (location != null) {
            int errCode = location.getLocType();
            boolean isSuccess = BaiduLbsUtils.isLocateSuccess(errCode);
            if (!isSuccess) {
                Methods.showToast(R.string.locate_failed);
            } else {
                success = true;
            }
        }
        // A request is sent either way. For example, a failed fix sends lat 0 and lng 0, while a
        // good fix sends its coordinates.
        if (success) {
            mLat = location.getLatitude();
            mLng = location.getLongitude();
            getRecommendOffices();
        } else {
            mLat = 0;
            mLng = 0;
            getRecommendOffices();
        }
    }

    @Override
    public void onRefresh() {
        // A refresh restarts at page 0 and requests a new fix; the actual request is sent from
        // onReceiveLocation.
        mPage = 0;
        startLocate();
    }

    @Override
    public void onMore() {
        // Loading more reuses the last coordinates and does not locate again.
        mPage++;
        getRecommendOffices();
    }

    class CommunityItemAdapter extends BaseAdapter {
        private List<CommunityItem> communityList = new ArrayList<>();
        private Context mContext;
        private LoadOptions mLoadOptions;

        public CommunityItemAdapter(Context context) {
            mContext = context;
            mLoadOptions = LoadOptions.defaultOption();
            mLoadOptions.stubImage = R.drawable.default_head_img;
            mLoadOptions.imageOnFail = R.drawable.default_head_img;
        }

        public void setData(List<CommunityItem> data) {
            communityList.clear();
            communityList.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return communityList.size();
        }

        @Override
        public Object getItem(int position) {
            return communityList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.select_community_list_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final CommunityItem item = (CommunityItem) getItem(position);
            holder.name.setText(item.name);
            // The listener is set on every bind because rows are recycled. Tapping a row sets the
            // pending community and updates the header name without leaving the screen.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    community = item.name;
                    communityId = item.id;
                    name.setText(community);
                }
            });
            return convertView;
        }

        class ViewHolder {
            @InjectView(R.id.name)
            TextView name;

            ViewHolder(View view) {
                ButterKnife.inject(this, view);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops location updates only if locating was ever started, since the client is created
        // lazily.
        if (mLocClient != null) {
            mLocClient.stop();
        }
        super.onDestroy();
    }
}
