/*
 * Fills a grid with one cell per community member, showing a round head picture above the user
 * name. setData swaps the whole list and refreshes the grid. getView reuses recycled cells through
 * a ViewHolder kept in each view's tag. Every cell loads its picture with the same LoadOptions,
 * which the constructor sets to show the default head image while loading and on failure.
 */
package com.dorvanor.android.office;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.dorvanor.android.R;
import com.dorvanor.android.img.recycling.LoadOptions;
import com.dorvanor.android.img.recycling.view.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of community members: round head picture above the user name.
 */
public class MemberGridAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<MemberItem> dataList = new ArrayList<MemberItem>();
    private LoadOptions mLoadOptions = LoadOptions.defaultOption();

    public MemberGridAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        mLoadOptions.stubImage = R.drawable.default_head_img;
        mLoadOptions.imageOnFail = R.drawable.default_head_img;
    }

    /**
     * The items are copied into the adapter's own list, so later changes to the caller's list do
     * not reach the grid; a null list makes addAll throw.
     */
    public void setData(List<MemberItem> data) {
        dataList.clear();
        dataList.addAll(data);
        notifyDataSetChanged();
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
        // The id is just the position, so it changes when setData reorders or replaces the
        // members.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.member_grid_item, parent, false);
            holder = new ViewHolder(convertView);
            // Storing the holder in the tag lets recycled cells skip the view lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MemberItem item = dataList.get(position);
        holder.head.loadImage(item.headPicture, mLoadOptions, null);
        holder.name.setText(item.userName);
        return convertView;
    }

    static class ViewHolder {
        @InjectView(R.id.head)
        RoundedImageView head;
        @InjectView(R.id.name)
        TextView name;

        ViewHolder(View view) {
            // Binds the annotated fields to the views with those ids in member_grid_item.
            ButterKnife.inject(this, view);
        }
    }
}
