/*
 * Searches office listings in one city and shows them grouped by building in a pull-to-refresh
 * list. Filter popups anchored under the menu bar call back into this fragment, which stores the
 * chosen district, room or seat type, area range or price range, resets mPage to 0 and calls
 * startSearch. Pull-down does the same, and pull-up increments mPage to fetch the next page.
 * startSearch keeps the raw buildings in mResultItems, and updateUI flattens them into
 * mOfficeItems for the adapter on the UI thread. An EventBus subscription to OfficeItemEvent
 * carries apply-state changes made in RoomDetailFragment into the list.
 */
package com.dorvanor.android.office;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dorvanor.android.R;
import com.dorvanor.android.datamodel.CityModel;
import com.dorvanor.android.json.JsonArray;
import com.dorvanor.android.json.JsonObject;
import com.dorvanor.android.json.JsonValue;
import com.dorvanor.android.net.INetRequest;
import com.dorvanor.android.net.INetResponse;
import com.dorvanor.android.service.ServiceProvider;
import com.dorvanor.android.utils.AppInfo;
import com.dorvanor.android.utils.CityDataHelper;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.ServiceError;
import com.dorvanor.android.view.DoubleListPopupWindow;
import com.dorvanor.android.view.GridPopupWindow;
import com.dorvanor.android.view.SearchEditText;
import com.dorvanor.android.view.SingleListPopupWindow;
import com.dorvanor.android.view.pulltorefresh.TTPullToRefreshListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for the list's pull gestures and for all three popup kinds, so every filter
 * change funnels into startSearch.
 */
public class SearchOfficeFragment extends Fragment implements TTPullToRefreshListView.OnPullDownListener,GridPopupWindow.OnFilterItemClickListener,
        DoubleListPopupWindow.OnDoubleListItemClickListener,SingleListPopupWindow.OnSingleListItemCLickListener{

    public static final String ARGS_CITY_ID = "city_id";
    public static final String ARGS_CITY_NAME = "city_name";

    /**
     * Taken from the arguments or from the first cached city; stays 0 if neither is available.
     */
    private int mCityId;
    private String mCityName;

    @InjectView(R.id.area_type)   LinearLayout areaType;
    @InjectView(R.id.price_type)  LinearLayout priceType;
    @InjectView(R.id.distinct_type)   LinearLayout distinctType;
    @InjectView(R.id.room_seat_type)   LinearLayout roomSeatType;
    @InjectView(R.id.list_view)
    TTPullToRefreshListView listView;
    @InjectView(R.id.left_view)
    SearchEditText mSearch;
    @InjectView(R.id.right_view)
    TextView mOkButton;

    @InjectView(R.id.distinct_text)    TextView distinctText;
    @InjectView(R.id.area_text)    TextView areaText;
    @InjectView(R.id.price_text)    TextView priceText;
    @InjectView(R.id.room_seat_text)   TextView roomSeatText;

    @InjectView(R.id.distinct_indicator)
    ImageView distinctIndicator;
    @InjectView(R.id.price_indicator)
    ImageView priceIndicator;
    @InjectView(R.id.sort_indicator)
    ImageView sortIndicator;
    @InjectView(R.id.room_seat_indicator)
    ImageView roomSeatIndicator;

    @InjectView(R.id.menu)    LinearLayout menu;

    /**
     * These filters hold -1 until a popup supplies a value and are passed to queryOffices exactly
     * as stored.
     */
    private int mAreaLower = -1;
    private int mAreaUpper = -1;
    private int mPriceLower = -1;
    private int mPriceUpper = -1;
    private int mRoomSeat = -1;
    private int mDistinctId;
    private String mDistinctName;

    private OfficeSearchResultAdapter mAdapter;

    /**
     * Page index sent to the server; 0 is the first page, and startSearch's response handling uses
     * it to decide between replacing and appending.
     */
    private int mPage;

    /**
     * Decides whether loadComplete shows or hides the auto-load-more footer.
     */
    private boolean mHasMore;

    private List<BuildingItem> mResultItems = new ArrayList<>();

    private List<OfficeItem> mOfficeItems = new ArrayList<>();

    /**
     * Kept across view recreations so the inflated hierarchy is reused.
     */
    private View rootView;

    private GridPopupWindow mFilterPopWindow;

    private DoubleListPopupWindow mDoubleListPopWindow;

    private SingleListPopupWindow mSingleListPopWindow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration spans the fragment's whole life, matched by the unregister in onDestroy, so
        // events can arrive while no view exists.
        EventBus.getDefault().register(this);
        if (getArguments() != null){
            mCityId = getArguments().getInt(ARGS_CITY_ID);
            mCityName = getArguments().getString(ARGS_CITY_NAME);
        } else {
            // Without arguments, the first city in the cached list is the default.
            List<CityModel> list = CityDataHelper.getInstance().getCities();
            if(list != null && list.size() >0){
                mCityId = list.get(0).id;
                mCityName = list.get(0).name;
            }
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * EventBus delivers onEventMainThread methods on the main thread, so the adapter can be
     * touched directly; an officeId of 0 is ignored.
     */
    public void onEventMainThread(OfficeItemEvent event){
        if(event.operation == OfficeItemEvent.APPLY && event.officeId != 0){
            mAdapter.updateApplyState(event.officeId,event.hasApply);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_search_office, null);
        }
        // A view can have only one parent, so the reused root is detached from its old container
        // before being returned again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if(parent != null){
            parent.removeView(rootView);
        }
        ButterKnife.inject(this, rootView);
        mAdapter = new OfficeSearchResultAdapter(getActivity());
        listView.setAdapter(mAdapter);
        listView.setOnPullDownListener(this);
        listView.getRefreshableView().setDivider(null);
        // All three popups anchor to the menu bar and report choices back to this fragment.
        mFilterPopWindow = new GridPopupWindow(getActivity(),menu);
        mFilterPopWindow.setFilterItemClickListener(this);
        mDoubleListPopWindow = new DoubleListPopupWindow(getActivity(),menu);
        mDoubleListPopWindow.setDoubleListItemClickListener(this);
        mSingleListPopWindow = new SingleListPopupWindow(getActivity(),menu);
        mSingleListPopWindow.setSingleListItemClickListener(this);
        return rootView;
    }

    /**
     * Swaps the action button between the cancel label and the search label depending on whether
     * the trimmed text is empty, and shows the clear icon only when there is text.
     */
    private void initSearchEvent() {
        mSearch.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (mSearch.getText().toString().trim().equals("")) {
                    mSearch.removeIcon();
                    mOkButton.setText(getResources().getString(R.string.cancel));
                } else {
                    mSearch.showIcon();
                    mOkButton.setText("搜索");
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                if (mSearch.getText().toString().trim().equals("")) {
                    mSearch.removeIcon();
                    mOkButton.setText(getResources().getString(R.string.cancel));
                }
            }

            public void afterTextChanged(Editable s) {
                if (mSearch.getText().toString()
                        .equals("")) {
                    mSearch.removeIcon();
                    mOkButton.setText(getResources()
                            .getString(R.string.cancel));
                }

                // Strips one trailing newline, so "abc\n" becomes "abc"; the delete fires the
                // watcher again, which then finds no newline and stops.
                if (s.length() > 0) {
                    int pos = s.length() - 1;
                    if (s.charAt(pos) == '\n') {
                        s.delete(pos, pos + 1);
                    }
                }
            }
        });
    }

    private void startSearch(){
        // mPage decides whether results replace the list or are appended; a new search or filter
        // resets it to 0, so its results replace the list.
        ServiceProvider.queryOffices(mPage, mSearch.getText().toString(), mRoomSeat, mCityId, mDistinctId, mAreaLower, mAreaUpper,
                mPriceLower, mPriceUpper, new INetResponse() {
                    @Override
                    public void response(INetRequest req, JsonValue obj) {
                        if (obj instanceof JsonObject){
                            JsonObject map = (JsonObject) obj;
                            if(ServiceError.noError(map)){
                                // Page 0 clears the old buildings before anything is parsed, so a
                                // new search replaces the list.
                                if(mPage == 0){
                                    mResultItems.clear();
                                }
                                JsonObject data = map.getJsonObject("data");
                                if(data != null) {
                                    JsonArray realData = data.getJsonArray("data");
                                    // Any non-empty page sets mHasMore, even a short one; the
                                    // following pull-up then returns nothing and clears it. For
                                    // example, page 0 with 3 buildings replaces the list, then
                                    // page 1 with none leaves the list as it was and hides the
                                    // load-more footer.
                                    if (realData != null && realData.size() > 0) {
                                        mHasMore = true;
                                        mResultItems.addAll(BuildingItem.parseBuildingFromJsonArray(realData));
                                        updateUI();
                                    }else{
                                        // An empty first page shows the no-results toast and
                                        // empties the list; an empty later page keeps what is
                                        // already shown.
                                        if (mPage == 0) {
                                            Methods.showToast(R.string.no_search_office_toast);
                                            mResultItems.clear();
                                            updateUI();
                                        }
                                        mHasMore = false;
                                    }
                                }
                            }
                        }
                        // Called on every response, including errors, so the refresh and load-more
                        // spinners always stop.
                        loadComplete();
                    }
                });
    }

    public void loadComplete() {

        // Posted to the UI handler so the list view is only touched there.
        AppInfo.getUIHandler().post(new Runnable() {
            @Override
            public void run() {
                // Null once onDestroyView has reset the injected views.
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

    private void updateUI(){
        // Flattens immediately, then posts only the adapter update to the UI handler.
        parseBuildingToOfficeItem();
        AppInfo.getUIHandler().post(new Runnable() {
            @Override
            public void run() {
                if(mAdapter != null){
                    // The same mOfficeItems list object is handed to the adapter on each update.
                    mAdapter.setData(mOfficeItems);
                }
            }
        });
    }

    /**
     * Turns each building into a header row followed by its offices, so two buildings with 3 and 1
     * offices give 2 + 3 + 1 = 6 rows.
     */
    private void parseBuildingToOfficeItem(){
        mOfficeItems.clear();
        for (BuildingItem item : mResultItems ){
            OfficeItem title = new OfficeItem();
            // TYPE_INVALID marks the header row, which carries the building's name, id and address
            // instead of office data.
            title.type = OfficeItem.TYPE_INVALID;
            title.name = item.name;
            title.id = item.id;
            title.location = item.address;
            mOfficeItems.add(title);
            mOfficeItems.addAll(item.officeList);
        }
    }


    @OnClick(R.id.right_view)
    protected void clickRightView(){
        mPage = 0;
        startSearch();
    }

    @OnClick(R.id.btn_back)
    void clickBack(){
        getActivity().finish();
    }

    @OnClick(R.id.category_type)
    void clickCategoryType(){
        // The city id is set first so the district list matches the current city.
        mSingleListPopWindow.setCityId(mCityId);
        mSingleListPopWindow.showFilterPopupWindow(SingleListPopupWindow.TYPE_DISTINCT);
    }

    /**
     * These handlers open popups by type, not by their view names: sort_type opens the area range,
     * shuffle_type the price range and price_type the office or seat type.
     */
    @OnClick(R.id.sort_type)
    void clickSortType(){
        mSingleListPopWindow.showFilterPopupWindow(SingleListPopupWindow.TYPE_AREA);
    }

    @OnClick(R.id.shuffle_type)
    void clickShuffleType(){
        mSingleListPopWindow.showFilterPopupWindow(SingleListPopupWindow.TYPE_PRICE);
    }

    @OnClick(R.id.price_type)
    void clickPriceType(){
        mSingleListPopWindow.showFilterPopupWindow(SingleListPopupWindow.TYPE_OFFICE_SEAT);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    /**
     * A grid filter selection changes nothing and starts no search.
     */
    @Override
    public void onItemCLick(int filterType, String filterContent) {

    }

    @Override
    public void onSingleItemCLick(int filterType, int itemId, String itemName) {
        // Any other filter type leaves the stored filters unchanged but still restarts the search
        // from page 0.
        if(filterType == SingleListPopupWindow.TYPE_OFFICE_SEAT){
            mRoomSeat = itemId;
            roomSeatText.setText(itemName);
        } else if(filterType == SingleListPopupWindow.TYPE_DISTINCT){
            mDistinctId = itemId;
            mDistinctName = itemName;
            distinctText.setText(itemName);
        }
        mPage = 0;
        startSearch();
    }

    @Override
    public void onDoubleItemCLick(int filterType, int lower, int upper, String content) {
        // Compares against SingleListPopupWindow's type constants because the popups share them.
        if(filterType == SingleListPopupWindow.TYPE_AREA) {
            mAreaLower = lower;
            mAreaUpper = upper;
            areaText.setText(content);
        } else if(filterType == SingleListPopupWindow.TYPE_PRICE){
            mPriceLower = lower;
            mPriceUpper = upper;
            priceText.setText(content);
        }
        mPage = 0;
        startSearch();
    }

    @Override
    public void onDoubleListItemCLick(int filterType, int itemId, String filterContent) {
        // Only the district id is updated here; the district name and its label keep their
        // previous values.
        mDistinctId = itemId;
        mPage = 0;
        startSearch();
    }

    @Override
    public void onRefresh() {
        mPage = 0;
        startSearch();
    }

    @Override
    public void onMore() {
        // Requests the next page; startSearch then appends its results to the buildings already
        // held.
        mPage++;
        startSearch();
    }
}
