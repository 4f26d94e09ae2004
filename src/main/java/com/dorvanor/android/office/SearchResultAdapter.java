/*
 * Binds a list of SearchRoomItem records to list rows. setData copies the given items into the
 * adapter's own list and refreshes the view. getView fills a recycled or newly inflated row with
 * the item's picture and its formatted name, price, location and member count. Each row keeps its
 * child views in a ViewHolder stored as the view tag, so reused rows skip the lookup, and only the
 * last row hides its margin view.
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
import com.dorvanor.android.img.recycling.view.AutoAttachRecyclingImageView;

import java.util.ArrayList;
import java.util.List;

class SearchResultAdapter extends BaseAdapter {

    /**
     * Adapter-owned list. setData copies the caller's elements into it, so later changes to the
     * caller's list do not show until setData is called again.
     */
    private List<SearchRoomItem> dataList = new ArrayList<SearchRoomItem>();
    private LayoutInflater inflater;
    private Context mContext;
    private LoadOptions mLoadOptions = LoadOptions.defaultOption();

    public SearchResultAdapter(Context context) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        // Rows show the default photo both as the stub image and when loading fails.
        mLoadOptions.imageOnFail = R.drawable.default_photo;
        mLoadOptions.stubImage = R.drawable.default_photo;
    }

    /**
     * Replaces the whole contents, so an empty list leaves no rows. A null list would throw at
     * addAll.
     */
    public void setData(List<SearchRoomItem> data) {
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
        // Ids are row positions, so they change meaning after each setData call.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A non-null convertView was inflated by this adapter earlier and already carries its
        // ViewHolder as the tag.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.recommend_community_list_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }


        SearchRoomItem item = (SearchRoomItem) getItem(position);

        holder.picture.loadImage(item.picture, mLoadOptions, null);
        // Each text is a string resource formatted with the item value as its argument; price
        // 1500, for example, is passed as the argument of office_price.
        holder.name.setText(mContext.getString(R.string.office_name, item.name));
        holder.price.setText(mContext.getString(R.string.office_price, item.price));
        holder.location.setText(mContext.getString(R.string.office_location, item.location));
        holder.member.setText(mContext.getString(R.string.office_member_count, item.memberCount));

        // The else branch is needed because a recycled view may arrive with the spacer GONE. With
        // 10 items, position 9 hides it and positions 0 to 8 show it.
        if (position == getCount() - 1) {
            holder.marginView.setVisibility(View.GONE);
        } else {
            holder.marginView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Holds the row's child views, which ButterKnife binds once from the inflated layout.
     */
    static class ViewHolder {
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
