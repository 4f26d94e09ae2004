/*
 * Drop-down popup that fills the screen and shows a grid of six fixed district names; tapping one
 * reports it to a listener together with the filter type the popup was last opened with. The
 * constructor inflates the layout and injects the grid, then init fills the adapter and wires the
 * item clicks. showFilterPopupWindow stores the type and anchors the popup under the view given to
 * the constructor.
 */
package com.dorvanor.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.dorvanor.android.R;
import com.dorvanor.android.app.TTApplication;

import java.util.ArrayList;
import java.util.List;

public class SearchFilterPopupWindow extends PopupWindow {

    @InjectView(R.id.filter_grid)
    MyGridView mFilterGrid;
    private Context mContext;
    private View mView;
    private FilterGridAdapter mFilterAdapter;

    /**
     * Passed back untouched with each tap; set only by showFilterPopupWindow.
     */
    private int mFilterType = 0;
    private OnFilterItemClickListener mFilterItemClickListener;

    public SearchFilterPopupWindow(Context context, View v) {
        super();
        mContext = context;
        mView = v;
        View rootView = View.inflate(mContext, R.layout.filter_popup_window, null);
        setContentView(rootView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // A background is set so that the PopupWindow can handle outside touches and dismiss
        // itself.
        setBackgroundDrawable(mContext.getResources().getDrawable(R.color.transparent));
        setOutsideTouchable(true);
        setFocusable(true);
        // Must run before init, which uses the injected mFilterGrid.
        ButterKnife.inject(this, rootView);
        init();
    }

    private void init(){
        mFilterAdapter = new FilterGridAdapter();
        mFilterGrid.setAdapter(mFilterAdapter);
        List<String> filters = new ArrayList<String>();
        filters.add("海淀");filters.add("朝阳");filters.add("昌平");
        filters.add("顺义");filters.add("东城");filters.add("西城");
        mFilterAdapter.setData(filters);

        mFilterGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener is called without a null check, so it has to be set before the grid
                // is tapped.
                mFilterItemClickListener.onItemCLick(mFilterType
                                , (String) mFilterAdapter.getItem(position));
            }
        });
    }

    public void setFilterItemClickListener(OnFilterItemClickListener listener) {
        mFilterItemClickListener = listener;
    }

    public void showFilterPopupWindow(int filterType){
        mFilterType = filterType;
        showAsDropDown(mView);
    }

    class FilterGridAdapter extends BaseAdapter{
        private List<String> filters = new ArrayList<String>();
        /**
         * -1 means no item is marked; only setSelectedIndex changes it.
         */
        private int selectedIndex = -1;

        public void setSelectedIndex(int index) {
            selectedIndex = index;
            notifyDataSetChanged();
        }

        /**
         * Valid only after setSelectedIndex was given an index inside the list, as -1 makes the
         * get throw.
         */
        public String getSelectedCommunity() {
            return filters.get(selectedIndex);
        }

        public void setData(List<String> districtList) {
            this.filters.clear();
            this.filters.addAll(districtList);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return filters.size();
        }

        @Override
        public Object getItem(int position) {
            return filters.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String district = filters.get(position);
            ViewHolder holder;
            // Recycled rows carry their ViewHolder in the tag, so the inner TextView is looked up
            // only once per inflated row.
            if(convertView == null) {
                convertView = LayoutInflater.from(TTApplication.getContext()).inflate(
                        R.layout.community_grid_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Both branches set the background and the text color, because a recycled row may
            // still carry the selected styling of another position.
            if(position == selectedIndex) {
                convertView.setBackgroundResource(R.drawable.bg_community_selected);
                holder.mItemTv.setTextColor(TTApplication.getContext().getResources().getColor(
                        R.color.white));
            } else {
                convertView.setBackgroundResource(R.drawable.community_grid_bg_selector);
                holder.mItemTv.setTextColor(
                        TTApplication.getContext().getResources().getColorStateList(
                                R.color.choose_community_grid_text_color));
            }

            holder.mItemTv.setText(district);

            return convertView;
        }

        class ViewHolder{
            @InjectView(R.id.item_tv)
            TextView mItemTv;
            ViewHolder(View view){
                ButterKnife.inject(this, view);
            }
        }
    }

    public static interface OnFilterItemClickListener {
        void onItemCLick(int filterType, String filter);
    }
}
