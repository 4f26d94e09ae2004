/*
 * Shows a grid of up to six photo tiles and, while fewer than six photos are held, one extra "add"
 * tile at the end. dataList holds each photo as a URL or a local path, and getCount adds one slot
 * for the add tile when there is room. getView draws that last slot with the add drawable. Every
 * other slot is loaded either as a network picture or as a path wrapped with the file scheme. Tile
 * size is worked out once from the portrait screen width and cached in mAdapterSize. setData,
 * addData and removeData change dataList and then call notifyDataSetChanged so the grid redraws.
 */
package com.dorvanor.android.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.dorvanor.android.R;
import com.dorvanor.android.img.recycling.LoadOptions;
import com.dorvanor.android.img.recycling.RecyclingUtils;
import com.dorvanor.android.img.recycling.view.AutoAttachRecyclingImageView;
import com.dorvanor.android.utils.AppInfo;
import com.dorvanor.android.utils.Methods;

import java.util.ArrayList;
import java.util.List;

public class UploadPhotoAdapter extends BaseAdapter {
    /**
     * Photo cap: once dataList holds this many entries, getCount stops adding the add tile.
     */
    private static final int PHOTO_MAX_NUM = 6;

    static class ViewHolder {
        @InjectView(R.id.upload_photo_image_item_aiv)
        AutoAttachRecyclingImageView mUploadPhotoImageItemAiv;
        @InjectView(R.id.upload_photo_image_item_ll)
        LinearLayout mUploadPhotoImageItemLl;

        ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    private Context mContext;
    private LayoutInflater mLayoutInflater = null;
    /**
     * Tile side in pixels; it stays -1 until the first getView call computes it.
     */
    private int mAdapterSize = -1;
    public boolean showAdd = true;
    public List<String> dataList = new ArrayList<>();

    public UploadPhotoAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        int count = dataList.size();
        // Example: 3 photos give a count of 4, with position 3 as the add tile; 6 photos give a
        // count of 6 and no add tile.
        if(dataList.size() < PHOTO_MAX_NUM) count = dataList.size() + 1;
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for the add-tile position, which equals dataList.size().
        return position < dataList.size() ? dataList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = mLayoutInflater.inflate(R.layout.item_upload_photo_image, parent, false);
        ViewHolder holder = new ViewHolder(convertView);
        convertView.setTag(holder);
        if (mAdapterSize <= 0) {
            // Screen width minus the converted 27dp margin on each side, split into three columns;
            // if 27dp converts to 81px on a 1080px screen, the tile is (1080 - 162) / 3 = 306.
            mAdapterSize = (AppInfo.screenWidthForPortrait - Methods.dip2px(AppInfo.getAppContext(), 27.0F) * 2) / 3;
        }
        if (mAdapterSize != -1) {
            ViewGroup.LayoutParams lp = holder.mUploadPhotoImageItemLl.getLayoutParams();
            lp.width = mAdapterSize;
            lp.height = mAdapterSize;
            holder.mUploadPhotoImageItemLl.setLayoutParams(lp);
        }

        // Clears the previous drawable so an old image is not left showing before the new one
        // loads.
        holder.mUploadPhotoImageItemAiv.setImageDrawable(null);
        // Only reachable when dataList holds fewer than PHOTO_MAX_NUM photos, because only then
        // does getCount include this slot.
        if(position == dataList.size()) {
            holder.mUploadPhotoImageItemAiv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.upload_photo_add_photo));
        }else {
            String entity = (String)getItem(position);
            LoadOptions options = new LoadOptions();
            options.stubImage = R.drawable.default_photo;
            options.imageOnFail = R.drawable.default_photo;
            options.setSize(mAdapterSize, mAdapterSize);

            // Strings recognised by Methods.isNetPicture load as-is; any other string is taken as
            // a local file path and wrapped with the file scheme first.
            if (Methods.isNetPicture(entity)) {
                holder.mUploadPhotoImageItemAiv.loadImage(entity, options, null);
            } else {
                holder.mUploadPhotoImageItemAiv.loadImage(RecyclingUtils.Scheme.FILE.wrap(entity), options, null);
            }
        }

        return convertView;
    }

    /**
     * Replaces the whole contents; passing null leaves an empty list, which shows only the add
     * tile.
     */
    public void setData(List<String> datas) {
        if (dataList == null) {
            dataList = new ArrayList<>();
        }
        dataList.clear();
        if (datas != null) {
            dataList.addAll(datas);
        }
        notifyDataSetChanged();
    }

    public void addData(String item) {
        if (item != null) {
            if (dataList == null) {
                dataList = new ArrayList<>();
            }
            dataList.add(item);
            notifyDataSetChanged();
        }
    }

    /**
     * The index must lie inside dataList; List.remove throws IndexOutOfBoundsException for any
     * other value.
     */
    public void removeData(int index) {
        dataList.remove(index);
        notifyDataSetChanged();
    }
}
