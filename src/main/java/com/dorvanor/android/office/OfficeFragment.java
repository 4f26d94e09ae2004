/*
 * Lists recommended office communities for a chosen city, paged by the server, with the device's
 * coordinates sent along. onCreateView builds the list once, picks the first city from
 * CityDataHelper, shows a loading dialog and starts Baidu location. A location callback stores the
 * coordinates, or 0,0 on failure, and requests a page. getRecommendOffices collects rows in
 * mCommunityItems, updateUI copies them into CommunityAdapter on the UI thread, and loadComplete
 * ends the dialog and the list spinners. Pull-down relocates and reloads page 0, pull-up loads the
 * next page, and a city pick reloads page 0 with the stored coordinates.
 */
package com.dorvanor.android.office;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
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
import com.dorvanor.android.app.TTApplication;
import com.dorvanor.android.datamodel.CityModel;
import com.dorvanor.android.img.recycling.LoadOptions;
import com.dorvanor.android.img.recycling.view.AutoAttachRecyclingImageView;
import com.dorvanor.android.json.JsonArray;
import com.dorvanor.android.json.JsonObject;
import com.dorvanor.android.json.JsonValue;
import com.dorvanor.android.main.data.CommunityItem;
import com.dorvanor.android.net.INetRequest;
import com.dorvanor.android.net.INetResponse;
import com.dorvanor.android.service.ServiceProvider;
import com.dorvanor.android.utils.AppInfo;
import com.dorvanor.android.utils.BaiduLbsUtils;
import com.dorvanor.android.utils.CityDataHelper;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.ServiceError;
import com.dorvanor.android.view.SearchEditText;
import com.dorvanor.android.view.SingleListPopupWindow;
import com.dorvanor.android.view.pulltorefresh.TTPullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class OfficeFragment extends Fragment implements SingleListPopupWindow.OnSingleListItemCLickListener,BDLocationListener,TTPullToRefreshListView.OnPullDownListener{
    @InjectView(R.id.search_edit)
    SearchEditText searchEdit;
    @InjectView(R.id.city)
    TextView city;
    @InjectView(R.id.list_view)
    TTPullToRefreshListView listView;
    @InjectView(R.id.city_indicator)
    ImageView cityIndicator;
    /**
     * Created once with the city label as its anchor. Its item callback changes the city and its
     * dismiss callback resets the arrow icon.
     */
    SingleListPopupWindow singleListPopupWindow;
    private CommunityAdapter mAdapter;
    /**
     * Accumulates pages: it is cleared only when a page-0 reply arrives and is appended to for
     * later pages.
     */
    private List<CommunityItem> mCommunityItems = new ArrayList<CommunityItem>();
    private Dialog dialog;
    private View rootView;
    private LocationClient mLocClient;
    /**
     * Starts at the first city CityDataHelper lists and stays 0 if it lists none.
     */
    private int mCityId;
    private String mCityName;
    /**
     * Coordinates from the last location callback, or 0 when locating failed. City changes and
     * later pages reuse them.
     */
    private double mLat;
    private double mLng;
    /**
     * Zero-based page number. Refresh and city change reset it to 0, and onMore increments it.
     */
    private int mPage;
    /**
     * True when the last reply had any items, so load-more stays shown until a page comes back
     * empty.
     */
    private boolean mHasMore;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept across view recreation and detached from its old parent before it
        // is returned again. A kept view already has its headers, footers, adapter and list, so
        // only the views are injected again.
        boolean kept = rootView != null;
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_office, null);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        ButterKnife.inject(this, rootView);
        if (kept) {
            return rootView;
        }
        View emptyFooter = inflater.inflate(R.layout.empty_footer, null);
        View headerView = inflater.inflate(R.layout.office_list_header, null);
        mAdapter = new CommunityAdapter(getActivity());
        listView.setAdapter(mAdapter);
        listView.setOnPullDownListener(this);
        listView.getRefreshableView().setDivider(null);
        listView.getRefreshableView().addFooterView(emptyFooter);
        listView.getRefreshableView().addHeaderView(headerView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Offsets 0 and 1 are the list's own header and office_list_header, so adapter
                // index = position − 2. A tap on position 2 opens item 0; the footers open nothing.
                if(position>=2 && position-2 < mAdapter.getCount()){
                    Bundle bundle = new Bundle();
                    bundle.putInt(OfficeDetailFragment.ARGS_OFFICE_ID, ((CommunityItem)mAdapter.getItem(position-2)).id);
                    TerminalActivity.showFragment(getActivity(), OfficeDetailFragment.class, bundle);
                }
            }
        });
        headerView.findViewById(R.id.publish_delegate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TerminalActivity.showFragment(getActivity(), DelegateFindOfficeFragment.class, null);
            }
        });
        headerView.findViewById(R.id.publish_office).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TerminalActivity.showFragment(getActivity(), NewPublishOfficeFragment.class, null);
            }
        });

        singleListPopupWindow = new SingleListPopupWindow(getActivity(), city);
        singleListPopupWindow.setSingleListItemClickListener(this);
        singleListPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                cityIndicator.setImageResource(R.drawable.down_arrow);
            }
        });
        // The first listed city is the default. The location result only sets coordinates, never
        // the city.
        List<CityModel> list = CityDataHelper.getInstance().getCities();
        if(list != null && list.size()>0){
            mCityId = list.get(0).id;
            mCityName = list.get(0).name;
            city.setText(mCityName);
        }
        // The dialog is dismissed in loadComplete once the first reply of any kind arrives.
        dialog = Methods.createLoadingDialog(getActivity(), "");
        Methods.showDialog(getActivity(), dialog);
        startLocate();
        return rootView;
    }

    /**
     * Creates the client once and reuses it. start is skipped while the client is running, so
     * repeated refreshes do not stack starts.
     */
    private void startLocate(){
        if(mLocClient == null){
            mLocClient = new LocationClient(getActivity());
            mLocClient.registerLocationListener(this);
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true); //打开gps
            option.setCoorType("bd09ll"); //设置坐标类型
            // A scan span of 1000 asks for repeated fixes every 1000 ms. onReceiveLocation stops
            // the client at the first non-null one.
            option.setScanSpan(1000);
            option.setIsNeedAddress(true);
            mLocClient.setLocOption(option);
        }
        if(!mLocClient.isStarted()){
            mLocClient.start();
        }
    }

    private void getRecommendOffices(){
        // The request carries city, page and coordinates. 0,0 is sent when no position is known.
        ServiceProvider.getRecommendOffices(mCityId, mPage, mLat, mLng,new INetResponse() {
            @Override
            public void response(INetRequest req, JsonValue obj) {
                if(obj instanceof JsonObject){
                    JsonObject map = (JsonObject)obj;
                    if(ServiceError.noError(map)){
                        // Clearing happens only when the page-0 reply arrives, so on refresh the
                        // old rows stay visible until then.
                        if (mPage == 0) {
                            mCommunityItems.clear();
                        }
                        JsonArray realData = map.getJsonObject("data").getJsonArray("data");
                        // For example, page 0 bringing 10 items and page 1 bringing 3 both keep
                        // mHasMore true. An empty page 2 sets it false and hides load-more. An
                        // empty page 0 also shows the no-community toast.
                        if(realData != null && realData.size()>0){
                            mHasMore = true;
                            mCommunityItems.addAll(CommunityItem.getCommunityFromJsonArray(realData));
                        }else{
                            if(mPage == 0){
                                Methods.showToast(R.string.no_community_toast);
                            }
                            mHasMore = false;
                        }
                        updateUI();
                    }
                }
                // Called for error replies and non-object replies too, so these also close the
                // dialog and stop the list's refresh and load-more indicators.
                loadComplete();
            }
        });
    }

    private void updateUI(){
        AppInfo.getUIHandler().post(new Runnable() {
            @Override
            public void run() {
                // setData copies the list into the adapter's own list, so later changes to
                // mCommunityItems show only after the next post.
                mAdapter.setData(mCommunityItems);
            }
        });
    }

    @OnClick(R.id.city)
    void clickCity(){
        singleListPopupWindow.showFilterPopupWindow(SingleListPopupWindow.TYPE_CITY);
        cityIndicator.setImageResource(R.drawable.up_arrow);
    }

    @OnClick(R.id.city_indicator)
    void clickCityIndicator(){
        singleListPopupWindow.showFilterPopupWindow(SingleListPopupWindow.TYPE_CITY);
        cityIndicator.setImageResource(R.drawable.up_arrow);
    }

    @OnClick(R.id.search_edit)
    void clickSearch(){
        // The search screen receives the current city id and name.
        Bundle bundle = new Bundle();
        bundle.putInt("city_id", mCityId);
        bundle.putString("city_name", mCityName);
        TerminalActivity.showFragment(getActivity(), SearchOfficeFragment.class, bundle);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the injected views while rootView itself is kept. loadComplete checks listView for
        // null for this reason.
        ButterKnife.reset(this);
    }

    @Override
    public void onSingleItemCLick(int filterType, int cityId, String cityName) {
        // Only city picks are handled. The page resets to 0, and the stored coordinates are reused
        // without locating again.
        if (filterType == SingleListPopupWindow.TYPE_CITY) {
            mCityId = cityId;
            mCityName = cityName;
            city.setText(cityName);
            mPage = 0;
            getRecommendOffices();
        }
    }

    @Override
    public void onDoubleItemCLick(int filterType, int lower, int upper, String content) {

    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // A null location leaves the client running and counts as a failure. A non-null one stops
        // the client whether or not its type code means success.
        boolean locateSuccess = false;
        if (location != null) {
            mLocClient.stop();
            int errorCode = location.getLocType();
            if(!BaiduLbsUtils.isLocateSuccess(errorCode)){
                Methods.showToast(R.string.locate_failed);
            }else{
                locateSuccess = true;
            }
        }
        // A page is requested in both branches, so a failed fix still loads the list, with 0,0 as
        // coordinates.
        if (locateSuccess) {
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
        // Refresh restarts location instead of fetching directly; the next location callback sends
        // the page-0 request.
        mPage = 0;
        startLocate();
    }

    @Override
    public void onMore() {
        // The next page uses the coordinates from the last location result.
        mPage++;
        getRecommendOffices();
    }

    public void loadComplete() {
        // The dialog is dismissed before the post, while the list updates are posted to the UI
        // handler.
        Methods.dismissDialog(getActivity(), dialog);
        AppInfo.getUIHandler().post(new Runnable() {
            @Override
            public void run() {
                // listView is null after onDestroyView, so a late reply skips the list updates.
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

    @Override
    public void onDestroy() {
        // Stops the location client this fragment created, if it was ever created.
        if(mLocClient != null){
            mLocClient.stop();
        }
        super.onDestroy();
    }


    /**
     * Holds its own copy of the community rows and binds one recommend_community_list_item per row
     * through a ViewHolder kept in the view tag.
     */
    public static class CommunityAdapter extends BaseAdapter {
        private List<CommunityItem> dataList = new ArrayList<CommunityItem>();
        private Context mContext;
        /**
         * The constructor sets both the placeholder and the failure image to default_photo.
         */
        private LoadOptions mLoadOptions = LoadOptions.defaultOption();
        /**
         * Price unit labels, indexed by each item's priceUnit.
         */
        private String[] priceTypes = TTApplication.getContext().getResources()
                .getStringArray(R.array.price_type);


        public CommunityAdapter(Context context) {
            mContext = context;
            inflater = LayoutInflater.from(context);
            mLoadOptions.imageOnFail = R.drawable.default_photo;
            mLoadOptions.stubImage = R.drawable.default_photo;
        }

        private LayoutInflater inflater;

        public void setData(List<CommunityItem> data) {
            dataList.clear();
            dataList.addAll(data);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Recycled rows already carry their ViewHolder in the tag. New rows are inflated and
            // tagged once.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.recommend_community_list_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            CommunityItem item = (CommunityItem) getItem(position);
            holder.picture.loadImage(item.poster, mLoadOptions, null);
            holder.name.setText(mContext.getString(R.string.office_name, item.name));
            // A price of 0 shows the free text. Otherwise the price is followed by its unit label:
            // price 500 with priceUnit 1 gives the price prefix, then 500, then priceTypes[1].
            if(item.price == 0){
                holder.price.setText("价格：免费");
            }else{
                String priceStr = "价格：" + item.price + priceTypes[item.priceUnit];
                holder.price.setText(priceStr);
            }

            holder.location.setText(mContext.getString(R.string.office_location, item.address));
            holder.member.setText(mContext.getString(R.string.office_member_count, item.number));
            // Only the last row hides its margin view, so no spacing follows it. With 5 rows, only
            // position 4 hides it. Visibility is set on every bind because rows are recycled.
            if (position == getCount() - 1) {
                holder.marginView.setVisibility(View.GONE);
            } else {
                holder.marginView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        /**
         * Views of one row, bound by ButterKnife from the inflated row layout.
         */
        class ViewHolder {
            @InjectView(R.id.picture)
            AutoAttachRecyclingImageView picture;
            @InjectView(R.id.name)
            TextView name;
            @InjectView(R.id.price)
            TextView price;
            @InjectView(R.id.location)
            TextView location;
            @InjectView(R.id.member)
            TextView member;
            @InjectView(R.id.margin_view)
            View marginView;

            ViewHolder(View view) {
                ButterKnife.inject(this, view);
            }
        }
    }
}
