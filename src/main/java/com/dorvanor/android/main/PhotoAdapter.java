/*
 * Displays a list of image strings as square thumbnails in a grid. getView inflates a cell and
 * sizes it once per adapter to a third of the portrait screen width after two 27dp margins.
 * Network pictures load directly, and any other string is wrapped as a file URI. setData, addData
 * and removeData change dataList and notify the view.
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

public class PhotoAdapter extends BaseAdapter {

    private Context mContext;

    private LayoutInflater mLayoutInflater = null;

    /**
     * -1 means not yet computed. The first getView computes the size and later calls reuse it.
     */
    private int mAdapterSize = -1;

    public ArrayList<String> dataList = new ArrayList<String>();

    public boolean showAdd = true;

    private static final int PHOTO_MAX_NUM = 6;

    public PhotoAdapter(Context context) {
        this.mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = mLayoutInflater.inflate(R.layout.item_upload_photo_image, parent, false);

        ViewHolder viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);

        if (mAdapterSize <= 0) {
            // For example, a 1080 px screen with dip2px giving 81 px yields (1080 - 162) / 3 = 306
            // px per side.
            mAdapterSize = (AppInfo.screenWidthForPortrait - Methods.dip2px(AppInfo.getAppContext(), 27) * 2) / 3;
        }
        if (mAdapterSize != -1) {
            ViewGroup.LayoutParams lp = viewHolder.mUploadPhotoImageItemLl.getLayoutParams();
            lp.width = mAdapterSize;
            lp.height = mAdapterSize;

            viewHolder.mUploadPhotoImageItemLl.setLayoutParams(lp);
        }

        // The stub image shows while loading and the same default image shows on failure.
        viewHolder.mUploadPhotoImageItemAiv.setImageDrawable(null);

        String data = (String) getItem(position);

        LoadOptions options = new LoadOptions();
        options.stubImage = R.drawable.default_photo;
        options.imageOnFail = R.drawable.default_photo;
        options.setSize(mAdapterSize, mAdapterSize);
        if (Methods.isNetPicture(data)) {
            viewHolder.mUploadPhotoImageItemAiv.loadImage(data, options, null);
        } else {
            viewHolder.mUploadPhotoImageItemAiv.loadImage(RecyclingUtils.Scheme.FILE.wrap(data), options, null);
        }

        return view;
    }

    /**
     * Replaces the whole list. Passing null leaves it empty.
     */
    public void setData(List<String> data) {
        if (dataList == null) {
            dataList = new ArrayList<>();
        }
        dataList.clear();
        if (data != null) {
            dataList.addAll(data);
        }
        notifyDataSetChanged();
    }

    /**
     * Null strings are ignored.
     */
    public void addData(String data) {
        if (data != null) {
            if (dataList == null) {
                dataList = new ArrayList<>();
            }
            dataList.add(data);
            notifyDataSetChanged();
        }
    }

    /**
     * The index must be within range, or ArrayList.remove throws IndexOutOfBoundsException.
     */
    public void removeData(int index) {
        dataList.remove(index);
        notifyDataSetChanged();
    }

    static class ViewHolder {
        @InjectView(R.id.upload_photo_image_item_ll)
        LinearLayout mUploadPhotoImageItemLl;

        @InjectView(R.id.upload_photo_image_item_aiv)
        AutoAttachRecyclingImageView mUploadPhotoImageItemAiv;

        ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
