/*
 * Shows a full-screen drop-down popup holding a grid of six fixed district names. Tapping a cell
 * passes the filter type from the latest showFilterPopupWindow call, together with the cell's
 * text, to the registered listener. The grid adapter also keeps a selected index that paints one
 * cell with a highlighted background and white text; it starts at -1, so no cell is highlighted.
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

public class GridPopupWindow extends PopupWindow {
    private Context mContext;
    private OnFilterItemClickListener mFilterItemClickListener;
    private View mView;
    @InjectView(R.id.filter_grid)
    MyGridView mFilterGrid;
    private int mFilterType = 0;
    private FilterGridAdapter mFilterAdapter;

    public GridPopupWindow(Context context, View view) {
        mContext = context;
        mView = view;
        View contentView = View.inflate(mContext, R.layout.filter_grid_popup_window, null);
        setContentView(contentView);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(mContext.getResources().getDrawable(R.color.transparent));
        setOutsideTouchable(true);
        setFocusable(true);
        // Binds mFilterGrid before init needs it; injecting later would leave it null in init.
        ButterKnife.inject(this, contentView);
        init();
    }

    private void init() {
        mFilterAdapter = new FilterGridAdapter();
        mFilterGrid.setAdapter(mFilterAdapter);
        List<String> filters = new ArrayList<>();
        filters.add("海淀");
        filters.add("朝阳");
        filters.add("昌平");
        filters.add("顺义");
        filters.add("东城");
        filters.add("西城");
        mFilterAdapter.setData(filters);
        mFilterGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are the strings held by the adapter, so the cast always succeeds; the
                // listener must be set before the first tap.
                mFilterItemClickListener.onItemCLick(mFilterType, (String) mFilterAdapter.getItem(position));
            }
        });
    }

    public void setFilterItemClickListener(OnFilterItemClickListener listener) {
        mFilterItemClickListener = listener;
    }

    public void showFilterPopupWindow(int filterType) {
        mFilterType = filterType;
        showAsDropDown(mView);
    }

    class FilterGridAdapter extends BaseAdapter {

        private List<String> filters = new ArrayList<>();

        /**
         * Repaints the grid so the highlight moves at once.
         */
        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
            notifyDataSetChanged();
        }

        /**
         * -1 matches no position, so getView paints every cell unselected.
         */
        private int selectedIndex = -1;

        /**
         * Only valid after setSelectedIndex got an index within the list; with the initial -1 this
         * get throws IndexOutOfBoundsException.
         */
        public String getSelectedCommunity() {
            return filters.get(selectedIndex);
        }


        /**
         * Copies the given list; it must not be null, because addAll(null) throws
         * NullPointerException.
         */
        public void setData(List<String> districtList) {
            filters.clear();
            filters.addAll(districtList);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return filters.size();
        }

        @Override
        public Object getItem(int i) {
            return filters.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Id equals position, e.g. the third cell reports id 2.
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            String district = filters.get(position);
            ViewHolder holder;
            if (null == convertView) {
                // Inflates with the application context from TTApplication, not the popup's
                // mContext.
                convertView = LayoutInflater.from(TTApplication.getContext())
                        .inflate(R.layout.community_grid_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Both branches set background and text color because cells are recycled; a reused
            // cell that was once highlighted would otherwise keep the white text.
            if (position == selectedIndex) {
                convertView.setBackgroundResource(R.drawable.bg_community_selected);
                holder.mItemTv.setTextColor(TTApplication.getContext().getResources().getColor(R.color.white));
            } else {
                convertView.setBackgroundResource(R.drawable.community_grid_bg_selector);
                holder.mItemTv.setTextColor(TTApplication.getContext().getResources().getColorStateList(R.color.choose_community_grid_text_color));
            }

            holder.mItemTv.setText(district);
            return convertView;
        }

        class ViewHolder {
            @InjectView(R.id.item_tv)
            TextView mItemTv;

            /**
             * Binding in the constructor lets getView build a ready holder in one step.
             */
            ViewHolder(View convertView) {
                ButterKnife.inject(this, convertView);
            }
        }
    }

    public interface OnFilterItemClickListener {
        void onItemCLick(int filterType, String item);
    }
}
