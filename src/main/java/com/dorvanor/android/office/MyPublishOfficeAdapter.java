/*
 * Shows the user's published offices in a list, where each OfficeItem is either a title row (type
 * TYPE_INVALID) with name and location, or a listing row with picture, price and area or count.
 * setData replaces the rows, addData updates a row with the same id in place or inserts a new one
 * at the top, and the two remove methods drop rows, each ending with notifyDataSetChanged. getView
 * binds rows through view holders that match the view type. Listing rows open a publish fragment
 * for result on the supplied Fragment, and title rows open an office detail screen.
 */
package com.dorvanor.android.office;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.TerminalActivity;
import com.dorvanor.android.app.TTApplication;
import com.dorvanor.android.img.recycling.LoadOptions;
import com.dorvanor.android.img.recycling.RecyclingUtils;
import com.dorvanor.android.img.recycling.view.AutoAttachRecyclingImageView;
import com.dorvanor.android.utils.Methods;

import java.util.ArrayList;
import java.util.List;

public class MyPublishOfficeAdapter extends BaseAdapter {
    private Context mContext;
    private Fragment mFragment;
    private List<OfficeItem> dataList = new ArrayList<OfficeItem>();
    private LoadOptions mLoadOptions = LoadOptions.defaultOption();
    /**
     * Indexed by item.priceUnit in setItemView, so a priceUnit outside this array's range throws
     * ArrayIndexOutOfBoundsException.
     */
    private String[] priceTypes = TTApplication.getContext().getResources().getStringArray(R.array.price_type);

    private LayoutInflater inflater;

    /**
     * The fragment is the target of showFragmentForResult in getView, so edit results come back to
     * that fragment's onActivityResult.
     */
    public MyPublishOfficeAdapter(Context context, Fragment fragment) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        mLoadOptions.imageOnFail = R.drawable.default_photo;
        mLoadOptions.stubImage = R.drawable.default_photo;
        mFragment = fragment;
    }

    /**
     * Copies the elements into the adapter's own list, so later changes to the caller's list do
     * not change the rows until setData is called again.
     */
    public void setData(List<OfficeItem> data) {
        dataList.clear();
        dataList.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Matches rows by id and copies only picture, area, number, price and detail, keeping the
     * existing name, type, priceUnit and position. For example, an existing row with id 7 and
     * price 100 given an item with id 7 and price 120 stays where it is and now shows 120. An item
     * with no match is inserted at index 0, and a null item is ignored without a refresh.
     */
    public void addData(OfficeItem item) {
        if (item != null) {
            boolean findDuplicate = false;
            for (OfficeItem data : dataList) {
                if (data.id == item.id) {
                    data.picture = item.picture;
                    data.area = item.area;
                    data.number = item.number;
                    data.price = item.price;
                    data.detail = item.detail;
                    findDuplicate = true;
                    break;
                }
            }
            if (!findDuplicate) {
                dataList.add(0, item);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * position is an index into the adapter's own list; an out-of-range index throws
     * IndexOutOfBoundsException.
     */
    public void removeData(int position) {
        dataList.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Removes only the first row with this id and breaks out right away, which also stops the
     * for-each loop before its iterator would throw ConcurrentModificationException.
     */
    public void removeDataById(int officeId) {
        for (OfficeItem data : dataList) {
            if (data.id == officeId) {
                dataList.remove(data);
                notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(final int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The id is just the position, so it changes whenever rows are inserted or removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two types, 0 for title rows and 1 for listing rows, so a recycled convertView always
        // carries the holder type that getView casts its tag to.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (((OfficeItem) getItem(position)).type == OfficeItem.TYPE_INVALID) ? 0 : 1;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View cView = convertView;
        final OfficeItem item = (OfficeItem) getItem(position);

        // Reusing convertView depends on getItemViewType: a view of the same type carries a holder
        // of the matching class in its tag.
        if (cView != null) {
            if (item.type == OfficeItem.TYPE_INVALID) {
                TitleViewHolder titleViewHolder = (TitleViewHolder) cView.getTag();
                setTitleView(titleViewHolder, item);
            } else {
                ViewHolder viewHolder = (ViewHolder) cView.getTag();
                setItemView(viewHolder, item, position);
            }

        } else {
            if (item.type == OfficeItem.TYPE_INVALID) {
                cView = inflater.inflate(R.layout.office_search_result_title, parent, false);
                TitleViewHolder titleViewHolder = new TitleViewHolder(cView);
                cView.setTag(titleViewHolder);
                setTitleView(titleViewHolder, item);
            } else {
                cView = inflater.inflate(R.layout.publish_room_seat_item_new, parent, false);
                ViewHolder viewHolder = new ViewHolder(cView);
                cView.setTag(viewHolder);
                setItemView(viewHolder, item, position);
            }
        }

        // A new listener is set on every bind so that the closure captures the item now shown, not
        // the one the recycled view last displayed.
        if (item.type != OfficeItem.TYPE_INVALID) {
            cView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Seat and office rows both open PublishSeatFragment under "seat_item" with
                    // REQUEST_CODE_SEAT, and room rows open PublishRoomFragment; other types do
                    // nothing on click.
                    if (item.type == OfficeItem.TYPE_SEAT || item.type == OfficeItem.TYPE_OFFICE) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("seat_item", item);
                        TerminalActivity.showFragmentForResult(mFragment, PublishSeatFragment.class, bundle, NewPublishOfficeFragment.REQUEST_CODE_SEAT);
                    } else if (item.type == OfficeItem.TYPE_ROOM) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("room_item", item);
                        TerminalActivity.showFragmentForResult(mFragment, PublishRoomFragment.class, bundle, NewPublishOfficeFragment.REQUEST_CODE_ROOM);
                    }
                }
            });
        } else {
            // Title rows open the detail screen by office id through the context, with no result
            // returned to the fragment.
            cView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("office_id", item.id);
                    TerminalActivity.showFragment(mContext, OfficeDetailFragment.class, bundle);
                }
            });
        }


        return cView;
    }

    private void setTitleView(TitleViewHolder titleViewHolder, OfficeItem item) {
        titleViewHolder.name.setText(item.name);
        titleViewHolder.location.setText(item.location);
    }

    /**
     * Uses the first picture, or the empty string when there are none. Paths that
     * Methods.isNetPicture rejects are wrapped with the file scheme before loading.
     */
    private void setItemView(ViewHolder viewHolder, OfficeItem item, int position) {
        String picture = "";
        if (item.picture.size() > 0) {
            picture = item.picture.get(0);
        }
        if (Methods.isNetPicture(picture)) {
            viewHolder.picture.loadImage(picture, mLoadOptions, null);
        } else {
            viewHolder.picture.loadImage(RecyclingUtils.Scheme.FILE.wrap(picture), mLoadOptions, null);
        }

        viewHolder.price.setText(String.valueOf(item.price));

        // Room rows show area in square metres at a monthly price, and seat rows show a
        // single-seat label with a blank count. Office rows show number followed by a
        // person-office label, and any other type puts number into the unit field.
        if (item.type == OfficeItem.TYPE_ROOM) {
            viewHolder.priceUnit.setText("元/月");
            viewHolder.areaCount.setText(String.valueOf(item.area));
            viewHolder.areaUnit.setText("m²");
            viewHolder.roomSeatText.setText("房间");

        } else if (item.type == OfficeItem.TYPE_SEAT) {
            viewHolder.priceUnit.setText(priceTypes[item.priceUnit]);
            viewHolder.areaUnit.setText("单个工位");
            viewHolder.areaCount.setText("");
            viewHolder.roomSeatText.setText("工位");
        } else if (item.type == OfficeItem.TYPE_OFFICE) {
            viewHolder.priceUnit.setText(priceTypes[item.priceUnit]);
            viewHolder.areaCount.setText(String.valueOf(item.number));
            viewHolder.areaUnit.setText("人办公室");
            viewHolder.roomSeatText.setText("工位");
        } else {
            viewHolder.priceUnit.setText(priceTypes[item.priceUnit]);
            viewHolder.areaUnit.setText(String.valueOf(item.number));
            viewHolder.areaCount.setText("");
        }
    }

    /**
     * Views bound by ButterKnife from office_search_result_title.
     */
    static class TitleViewHolder {
        @InjectView(R.id.name)
        TextView name;
        @InjectView(R.id.location)
        TextView location;

        TitleViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    /**
     * Views bound by ButterKnife from publish_room_seat_item_new.
     */
    static class ViewHolder {
        @InjectView(R.id.picture)
        AutoAttachRecyclingImageView picture;
        @InjectView(R.id.area_count)
        TextView areaCount;
        @InjectView(R.id.area_unit)
        TextView areaUnit;
        @InjectView(R.id.price)
        TextView price;
        @InjectView(R.id.price_unit)
        TextView priceUnit;
        @InjectView(R.id.divider)
        View divider;
        @InjectView(R.id.price_area)
        LinearLayout priceArea;
        @InjectView(R.id.room_seat_text)
        TextView roomSeatText;

        ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
