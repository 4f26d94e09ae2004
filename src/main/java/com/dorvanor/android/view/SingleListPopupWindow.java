/*
 * Shows a drop-down popup holding one list of choices, whose rows depend on a filter type, and
 * reports the tapped row to a listener. The owner creates it with an anchor view and sets a
 * listener. For district lists it also sets a city id. It then calls showFilterPopupWindow, which
 * stores the type, fills a row list from city data or resource arrays, hands it to the inner
 * adapter and drops the popup below the anchor. The item click handler reads the stored type to
 * choose between an id callback and a lower/upper range callback, then dismisses the popup.
 */
package com.dorvanor.android.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.dorvanor.android.R;
import com.dorvanor.android.app.TTApplication;
import com.dorvanor.android.datamodel.CityModel;
import com.dorvanor.android.datamodel.DistinctModel;
import com.dorvanor.android.datamodel.PopupWindowDataModel;
import com.dorvanor.android.utils.CityDataHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A full-screen, focusable PopupWindow in which mFilterType ties the list that
 * showFilterPopupWindow loads to the callback the click handler fires.
 */
public class SingleListPopupWindow extends PopupWindow {

    /**
     * Anchor view below which showAsDropDown places the popup.
     */
    private View mView;
    private Context mContext;

    @InjectView(R.id.list_view)
    ListView listView;

    private SingleListAdapter mSingleListAdapter;

    /**
     * Type of the list now shown. It is -1 until the first showFilterPopupWindow call, and with -1
     * or an unknown type a click fires no callback but still dismisses the popup.
     */
    int mFilterType = -1;

    private OnSingleListItemCLickListener mFilterItemClickListener;

    /**
     * 城市
     */
    public final static int TYPE_CITY = 0;
    /**
     * 区域
     */
    public final static int TYPE_AREA = 1;
    /**
     * 价格
     */
    public final static int TYPE_PRICE = 2;
    /**
     * 工位
     */
    public final static int TYPE_OFFICE_SEAT = 3;
    /**
     * Districts of the city given through setCityId, delivered like cities through
     * onSingleItemCLick.
     */
    public final static int TYPE_DISTINCT = 4;
    public final static int TYPE_OFFICE = 0;
    public final static int TYPE_SEAT = 1;
    // 城市列表
    private List<PopupWindowDataModel> cityModels = new ArrayList<PopupWindowDataModel>();
    // 城市分区
    private List<PopupWindowDataModel> distinctModels = new ArrayList<PopupWindowDataModel>();
    // 区域
    private List<PopupWindowDataModel> areaModels = new ArrayList<PopupWindowDataModel>();
    // 价格
    private List<PopupWindowDataModel> priceModels = new ArrayList<PopupWindowDataModel>();
    // 工位
    private List<PopupWindowDataModel> officeSeatModels = new ArrayList<PopupWindowDataModel>();

    /**
     * Label, lower and upper arrays are read together by index, so both bound arrays must be at
     * least as long as the label array or building the rows throws ArrayIndexOutOfBoundsException.
     */
    private String[] areaItems = TTApplication.getContext().getResources()
            .getStringArray(R.array.select_area_items); // 区域
    private int[] areaLowerItems = TTApplication.getContext().getResources().getIntArray(R.array.area_lower);
    private int[] areaUpperItems = TTApplication.getContext().getResources().getIntArray(R.array.area_upper);

    private String[] priceItems = TTApplication.getContext().getResources()
            .getStringArray(R.array.select_price_items); // 价格
    private int[] priceLowerItems = TTApplication.getContext().getResources().getIntArray(R.array.price_lower);
    private int[] priceUpperItems = TTApplication.getContext().getResources().getIntArray(R.array.price_upper);

    /**
     * Seat labels paired by index with officeSeatValues, whose entries become the row ids.
     */
    private String[] officeSeatItems = TTApplication.getContext().getResources()
            .getStringArray(R.array.office_seat);
    private int[] officeSeatValues = TTApplication.getContext().getResources()
            .getIntArray(R.array.office_seat_value);


    /**
     * Replaced by the helper's list each time the city or district list is shown.
     */
    private List<CityModel> cityList = new ArrayList<CityModel>();

    public SingleListPopupWindow(Context context, View view) {
        super();

        mContext = context;
        mView = view;
        View rootView = View.inflate(mContext,
                R.layout.filter_single_list_popup_window, null);
        setContentView(rootView);
        this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        this.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
        // A background is set because PopupWindow on older Android releases does not dismiss on
        // outside touches without one.
        this.setBackgroundDrawable(mContext.getResources().getDrawable(
                R.color.transparent));
        this.setOutsideTouchable(true);
        this.setFocusable(true);
        // Injection has to come before init, which uses listView.
        ButterKnife.inject(this, rootView);
        init();
        // A touch that reaches the root view, one the list does not consume, dismisses the popup
        // and is consumed here.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                SingleListPopupWindow.this.dismiss();
                return true;
            }
        });

    }

    /**
     * The adapter is created once here, and each show only swaps its rows.
     */
    private void init() {
        mSingleListAdapter = new SingleListAdapter(mContext);
        listView.setAdapter(mSingleListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                // City, district and office seat rows send their
                                                // cityId field, which for seat rows carries the
                                                // office_seat_value entry rather than a city.
                                                if ((mFilterType == TYPE_CITY || mFilterType == TYPE_DISTINCT ||mFilterType == TYPE_OFFICE_SEAT)
                                                        && mFilterItemClickListener != null) {
                                                    mFilterItemClickListener.onSingleItemCLick(mFilterType,
                                                            ((PopupWindowDataModel) mSingleListAdapter.getItem(position)).cityId, ((PopupWindowDataModel) mSingleListAdapter.getItem(position)).cityName);
                                                } else if ((mFilterType == TYPE_AREA || mFilterType == TYPE_PRICE)
                                                        && mFilterItemClickListener != null) {
                                                    mFilterItemClickListener.onDoubleItemCLick(mFilterType, ((PopupWindowDataModel) mSingleListAdapter.getItem(position)).lower, ((PopupWindowDataModel) mSingleListAdapter.getItem(position)).upper, ((PopupWindowDataModel) mSingleListAdapter.getItem(position)).cityName);
                                                }
                                                // Dismisses after every click, whether or not a
                                                // callback fired.
                                                SingleListPopupWindow.this.dismiss();

                                            }
                                        }

        );
    }

    public void setSingleListItemClickListener(
            OnSingleListItemCLickListener listener) {
        mFilterItemClickListener = listener;
    }

    /**
     * Read only by the district case, so it must be set before showing TYPE_DISTINCT.
     */
    private int cityId;
    public void setCityId(int cityId){
        this.cityId = cityId;
    }
    /**
     * Stores the type first so the click handler can interpret rows, loads that type's rows into
     * the adapter, then shows the popup.
     */
    public void showFilterPopupWindow(int filterType) {
        mFilterType = filterType;
        switch (filterType) {
            case TYPE_CITY:
                cityList = CityDataHelper.getInstance().getCities();
                // With no cities the method returns before showAsDropDown, so nothing is shown,
                // though mFilterType has already changed.
                if (cityList == null || cityList.size() == 0){
                    return;
                }
                // Rebuilt on every call so the rows follow the helper's current data.
                cityModels.clear();
                for (CityModel cityModel : cityList){
                    PopupWindowDataModel model = new PopupWindowDataModel();
                    model.cityId = cityModel.id;
                    model.cityName = cityModel.name;
                    cityModels.add(model);
                }
                mSingleListAdapter.setData(cityModels);
                break;
            case TYPE_DISTINCT:
                cityList = CityDataHelper.getInstance().getCities();
                if (cityList == null || cityList.size() == 0){
                    return;
                }
                distinctModels.clear();
                for (CityModel cityModel : cityList){
                    // Only the first city whose id equals cityId contributes its districts. If
                    // none matches, the list stays empty and an empty popup is still shown.
                    if (cityModel.id != cityId){
                        continue;
                    }
                    for (DistinctModel distinctModel : cityModel.distinctList) {
                        PopupWindowDataModel model = new PopupWindowDataModel();
                        model.cityId = distinctModel.id;
                        model.cityName = distinctModel.name;
                        distinctModels.add(model);
                    }
                    break;
                }
                mSingleListAdapter.setData(distinctModels);
                break;
            case TYPE_AREA:
                // Area rows are built on the first call and cached, so later calls reuse them
                // without reading the arrays again.
                if (areaModels == null || areaModels.size() == 0){
                    for (int i = 0; i < areaItems.length; i++){
                        PopupWindowDataModel popupWindowDataModel = new PopupWindowDataModel();
                        popupWindowDataModel.cityName = areaItems[i];
                        popupWindowDataModel.lower = areaLowerItems[i];
                        popupWindowDataModel.upper = areaUpperItems[i];
                        areaModels.add(popupWindowDataModel);
                    }
                }
                mSingleListAdapter.setData(areaModels);
                break;
            case TYPE_PRICE:
                // Price rows follow the same build-once pattern as area rows, with their own label
                // and bound arrays.
                if (priceModels == null || priceModels.size() == 0){
                    for (int i = 0; i < priceItems.length; i++){
                        PopupWindowDataModel popupWindowDataModel = new PopupWindowDataModel();
                        popupWindowDataModel.cityName = priceItems[i];
                        popupWindowDataModel.lower = priceLowerItems[i];
                        popupWindowDataModel.upper = priceUpperItems[i];
                        priceModels.add(popupWindowDataModel);
                    }
                }
                mSingleListAdapter.setData(priceModels);
                break;
            case TYPE_OFFICE_SEAT:
                // Seat rows are cached too, storing each value in cityId so the single-item
                // callback can send it.
                if (officeSeatModels == null || officeSeatModels.size() == 0){
                    for (int i = 0; i < officeSeatItems.length; i++){
                        PopupWindowDataModel popupWindowDataModel = new PopupWindowDataModel();
                        popupWindowDataModel.cityName = officeSeatItems[i];
                        popupWindowDataModel.cityId = officeSeatValues[i];
                        officeSeatModels.add(popupWindowDataModel);
                    }
                }
                mSingleListAdapter.setData(officeSeatModels);
                break;
            default:
                break;
        }
        // Shown for every type. An unknown type skips setData, so the previous rows stay visible.
        showAsDropDown(mView);
    }

    /**
     * Holds its own copy of the rows and renders each as one text item.
     */
    class SingleListAdapter extends BaseAdapter {

        private Context mContext;
        private List<PopupWindowDataModel> mItems;

        public SingleListAdapter(Context context) {
            mContext = context;
            mItems = new ArrayList<PopupWindowDataModel>();
        }

        /**
         * Copies the rows into its own list, so later changes to the caller's list do not reach
         * the view until the next setData. A null or empty argument leaves the list empty.
         */
        public void setData(List<PopupWindowDataModel> items) {
            mItems.clear();
            if (items != null) {
                if (items.size() > 0) {
                    mItems.addAll(items);
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // A fresh row is inflated and tagged with its holder only when no recycled view is
            // offered. Otherwise the holder is taken back from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(mContext,
                        R.layout.popup_single_list_item, null);
                ButterKnife.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            PopupWindowDataModel item = mItems.get(position);
            // Every row shows only cityName, which holds the city, district, area, price or seat
            // label.
            holder.itemName.setText(item.cityName);
            return convertView;
        }

        class ViewHolder {
            @InjectView(R.id.item_layout)
            public LinearLayout itemLayout;
            @InjectView(R.id.item_name)
            public TextView itemName;

        }
    }


    /**
     * onSingleItemCLick receives city, district and office seat picks as an id. onDoubleItemCLick
     * receives area and price picks as a lower and upper bound. Both also get the row label.
     */
    public interface OnSingleListItemCLickListener {
        public void onSingleItemCLick(int type, int id, String cityName);
        public void onDoubleItemCLick(int type, int lower, int upper, String cityName);
    }

}
