/*
 * Backs a grid of community names where one position is highlighted as selected. setData replaces
 * the list and setSelectedIndex moves the highlight, and both call notifyDataSetChanged so getView
 * repaints each cell. The selected cell gets the selected background and white text, and every
 * other cell gets a selector background with a color state list.
 */
package com.dorvanor.android.main;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.dorvanor.android.R;
import com.dorvanor.android.app.TTApplication;
import com.dorvanor.android.main.data.CommunityItem;

import java.util.ArrayList;
import java.util.List;

public class CommunityGridAdapter extends BaseAdapter {

	private List<CommunityItem> communities = new ArrayList<CommunityItem>();
	/**
	 * Defaults to 0; getSelectedCommunity throws IndexOutOfBoundsException when the list is empty
	 * or the index is past its end.
	 */
	private int selectedIndex;
	
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		notifyDataSetChanged();
	}
	
	public CommunityItem getSelectedCommunity() {
		return communities.get(selectedIndex);
	}
	
	/**
	 * Copies the items into the adapter's own list, so later changes to the caller's list do not
	 * show until setData is called again.
	 */
	public void setData(List<CommunityItem> items){
		communities.clear();
		communities.addAll(items);
		notifyDataSetChanged();
	}
	
	public int getCount() {
		return communities.size();
	}

	public Object getItem(int position) {
		return communities.get(position);
	}

	public long getItemId(int position) {
		// The item id is just the position.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		CommunityItem communityItem = communities.get(position);
		ViewHolder viewHolder = null;
		
		// A view is inflated only when there is none to recycle, and its holder is kept in the tag
		// for reuse.
		if (convertView == null) {
			convertView = LayoutInflater.from(TTApplication.getContext()).inflate(R.layout.community_grid_item, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		//设置小区颜色
		if(position == selectedIndex){
			convertView.setBackgroundResource(R.drawable.bg_community_selected);
            viewHolder.mItemTv.setTextColor(TTApplication.getContext().getResources().getColor(R.color.white));
		}else{
			convertView.setBackgroundResource(R.drawable.community_grid_bg_selector);
            viewHolder.mItemTv.setTextColor(TTApplication.getContext().getResources().getColorStateList(R.color.choose_community_grid_text_color));
		}
		
		viewHolder.mItemTv.setText(communityItem.name);
		return convertView;
	}
	
	static class ViewHolder {
        @InjectView(R.id.item_tv) TextView mItemTv;

        ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

}
