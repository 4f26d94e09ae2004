/*
 * Shows a full-screen drop-down popup with two side-by-side lists, cities on the left and the
 * districts of the chosen city on the right. The constructor inflates and binds the layout, then
 * init fills five cities of eight districts each and wires both lists. Tapping a city swaps the
 * district adapter's contents; tapping a district passes the current filter type, the district's
 * id and its name to the registered listener. The filter type comes from the latest
 * showFilterPopupWindow call, and is 0 until that is first called.
 */
package com.dorvanor.android.view;

import android.content.Context;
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
import com.dorvanor.android.datamodel.DistinctModel;
import com.dorvanor.android.datamodel.PopupWindowDataModel;

import java.util.ArrayList;
import java.util.List;

public class DoubleListPopupWindow extends PopupWindow {
    private Context mContext;
    private OnDoubleListItemClickListener mFilterItemClickListener;
    private View mView;
    @InjectView(R.id.category_list)
    ListView cityList;
    @InjectView(R.id.detail_list)
    ListView distinctList;

    private List<PopupWindowDataModel> cityModels = new ArrayList<>();
    private DistinctAdapter mDistinctAdapter;

    /**
     * Echoed back in every district callback so one popup can serve several filter buttons.
     */
    private int mFilterType = 0;
    private CityAdapter mCityAdapter;

    public DoubleListPopupWindow(Context context, View view) {
        mContext = context;
        mView = view;
        View contentView = View.inflate(mContext, R.layout.filter_double_list_popup_window, null);
        setContentView(contentView);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // PopupWindow needs a background drawable for outside touches and the back key to dismiss
        // it, so a transparent one is set rather than none.
        setBackgroundDrawable(mContext.getResources().getDrawable(R.color.transparent));
        setOutsideTouchable(true);
        setFocusable(true);
        // Must run after setContentView and before init, since init uses cityList and
        // distinctList, which stay null until injected.
        ButterKnife.inject(this, contentView);
        init();
    }

    private void init() {
        // 模拟假数据
        for (int i = 0; i < 5; i++) {
            PopupWindowDataModel model = new PopupWindowDataModel();
            // Names are built by concatenation: city i=2 is named with suffix "2", and its
            // district j=5 gets suffix "25".
            model.cityName = "海淀" + i;
            for (int j = 0; j < 8; j++) {
                DistinctModel distinctModel = new DistinctModel();
                distinctModel.name = "上地" + i + j;
                model.distinctList.add(distinctModel);
            }

            cityModels.add(model);
        }
        mCityAdapter = new CityAdapter(mContext);
        cityList.setAdapter(mCityAdapter);
        mCityAdapter.setDatas(cityModels);

        mDistinctAdapter = new DistinctAdapter(mContext);
        distinctList.setAdapter(mDistinctAdapter);
        // The right list starts on the first city's districts, so cityModels must not be empty
        // here or get(0) throws.
        mDistinctAdapter.setDatas(cityModels.get(0).distinctList);

        cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped position indexes cityModels directly, which works because the city
                // adapter holds a copy of this same list in the same order.
                mDistinctAdapter.setDatas(cityModels.get(i).distinctList);
            }
        });

        distinctList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The listener must be set before the first district tap, because it is called
                // without a null check.
                mFilterItemClickListener.onDoubleListItemCLick(mFilterType, ((DistinctModel) mDistinctAdapter.getItem(i)).id, ((DistinctModel) mDistinctAdapter.getItem(i)).name);
            }
        });
    }

    public void setDoubleListItemClickListener(OnDoubleListItemClickListener listener) {
        mFilterItemClickListener = listener;
    }

    /**
     * Stores the type before showing so the next district tap reports it; the popup drops down
     * below the anchor view given to the constructor.
     */
    public void showFilterPopupWindow(int filterType) {
        mFilterType = filterType;
        showAsDropDown(mView);
    }

    /**
     * Keeps its own copy of the city list, so later changes to the caller's list do not show until
     * setDatas is called again.
     */
    class CityAdapter extends BaseAdapter {

        private Context mContext;

        private List<PopupWindowDataModel> mCities;

        public CityAdapter(Context context) {
            mContext = context;
            mCities = new ArrayList<>();
        }

        /**
         * Clears first, so a null or empty list leaves the adapter empty rather than keeping old
         * rows; notifyDataSetChanged then redraws the list.
         */
        public void setDatas(List<PopupWindowDataModel> cities) {
            mCities.clear();
            if (null != cities && cities.size() > 0) {
                mCities.addAll(cities);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mCities.size();
        }

        @Override
        public Object getItem(int i) {
            return mCities.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; the click listeners above look rows up by position instead.
            return 0;
        }


        class ViewHolder {
            @InjectView(R.id.item_layout)
            public LinearLayout itemLayout;
            @InjectView(R.id.item_name)
            public TextView itemName;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Inflates and binds a row only when no recycled view is offered; recycled rows reuse
            // the holder stored in their tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(mContext, R.layout.list_item_choose_course_category_item, null);
                ButterKnife.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final PopupWindowDataModel city = mCities.get(position);
            holder.itemName.setText(city.cityName);
            return convertView;
        }
    }

    /**
     * Has no context field of its own, so its constructor assigns the enclosing popup's mContext.
     */
    class DistinctAdapter extends BaseAdapter {

        private ArrayList<DistinctModel> districts = new ArrayList<>();

        public DistinctAdapter(Context context) {
            mContext = context;
        }

        /**
         * Same clear-then-copy rule as the city adapter: null or empty input empties the list.
         */
        public void setDatas(List<DistinctModel> list) {
            districts.clear();
            if (list != null && list.size() > 0) {
                districts.addAll(list);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return districts.size();
        }

        @Override
        public Object getItem(int position) {
            return districts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            InnerChildHolder holder;
            if (convertView == null) {
                holder = new InnerChildHolder();
                convertView = View.inflate(mContext, R.layout.course_detail_list_item, null);
                ButterKnife.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (InnerChildHolder) convertView.getTag();
            }

            final DistinctModel district = districts.get(position);
            holder.name.setText(district.name);
            return convertView;
        }

        class InnerChildHolder {
            @InjectView(R.id.item_tv)
            public TextView name;
        }
    }

    /**
     * Receives the filter type given to showFilterPopupWindow plus the tapped district's id and
     * name.
     */
    public interface OnDoubleListItemClickListener {
        void onDoubleListItemCLick(int filterType, int districtId, String districtName);
    }
}
