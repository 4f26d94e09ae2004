/*
 * Feeds a list of search results in which OfficeItem entries of type TYPE_INVALID act as building
 * headers and all others as listings. getItemViewType splits rows between the two layouts, so a
 * recycled view always carries the matching holder in its tag. getView reuses that holder or
 * inflates and tags a new one, then binds text and a click handler. A header click opens building
 * details by id; a listing click passes the whole item to a room detail screen. The apply button
 * sends a request and, on success, marks the item applied in place; updateApplyState syncs that
 * flag by id from outside.
 */
package com.dorvanor.android.office;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.TerminalActivity;
import com.dorvanor.android.app.TTApplication;
import com.dorvanor.android.img.recycling.LoadOptions;
import com.dorvanor.android.img.recycling.view.AutoAttachRecyclingImageView;
import com.dorvanor.android.json.JsonObject;
import com.dorvanor.android.json.JsonValue;
import com.dorvanor.android.net.INetRequest;
import com.dorvanor.android.net.INetResponse;
import com.dorvanor.android.service.ServiceProvider;
import com.dorvanor.android.utils.AppInfo;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.ServiceError;

import java.util.ArrayList;
import java.util.List;

public class OfficeSearchResultAdapter extends BaseAdapter {
    private Context mContext;
    private List<OfficeItem> dataList = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Image options shared by every row; pending or failed loads show the default photo.
     */
    private LoadOptions mLoadOptions = LoadOptions.defaultOption();
    /**
     * Labels indexed by OfficeItem.priceUnit; for example, priceUnit 2 shows priceTypes[2].
     */
    private String[] priceTypes;

    public OfficeSearchResultAdapter(Context context) {
        super();
        mContext = context;
        inflater = LayoutInflater.from(context);
        priceTypes = TTApplication.getContext().getResources().getStringArray(R.array.price_type);
        mLoadOptions.imageOnFail = R.drawable.default_photo;
        mLoadOptions.stubImage = R.drawable.default_photo;
    }

    /**
     * Each data change calls notifyDataSetChanged so the list redraws.
     */
    public void addData(OfficeItem data) {
        dataList.add(data);
        notifyDataSetChanged();
    }

    /**
     * Copies the items into the adapter's own list, so later changes to the argument list are not
     * seen here.
     */
    public void setData(List<OfficeItem> dataList) {
        this.dataList.clear();
        this.dataList.addAll(dataList);
        notifyDataSetChanged();
    }

    /**
     * Only the first item with the id is updated. With no match nothing changes and no redraw is
     * requested.
     */
    public void updateApplyState(int id, boolean hasApplied) {
        for (OfficeItem item : dataList) {
            if (item.id == id) {
                item.hasApplied = hasApplied ? 1 : 0;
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
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable across setData.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep header and listing layouts in separate recycle pools; this must
        // agree with the TYPE_INVALID test in getView.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return ((OfficeItem) getItem(position)).type == OfficeItem.TYPE_INVALID ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rs;

        final OfficeItem item = (OfficeItem) getItem(position);

        // The list only passes back a convertView of the same view type, so the tag cast matches
        // the item's kind.
        if (null != convertView) {
            if (item.type == OfficeItem.TYPE_INVALID) {
                TitleViewHolder titleViewHolder = (TitleViewHolder) convertView.getTag();
                setTitleView(titleViewHolder, item);
            } else {
                ViewHolder viewHolder = (ViewHolder) convertView.getTag();
                setItemView(viewHolder, item);
            }

            rs = convertView;
        } else {
            if (item.type == OfficeItem.TYPE_INVALID) {
                rs = inflater.inflate(R.layout.office_search_result_title, parent, false);
                TitleViewHolder titleViewHolder = new TitleViewHolder(rs);
                rs.setTag(titleViewHolder);
                setTitleView(titleViewHolder, item);
            } else {
                rs = inflater.inflate(R.layout.office_search_result_item, parent, false);
                ViewHolder viewHolder = new ViewHolder(rs);
                rs.setTag(viewHolder);
                setItemView(viewHolder, item);
            }
        }

        // The listener is replaced on every bind, so a recycled row opens the item it now shows.
        rs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击title跳转到楼盘详情
                if (item.type == OfficeItem.TYPE_INVALID) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("office_id", item.id);
                    TerminalActivity.showFragment(mContext, OfficeDetailFragment.class, bundle);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("office_item", item);
                    TerminalActivity.showFragment(mContext, RoomDetailFragment.class, bundle);
                }
            }
        });

        return rs;
    }

    private void setTitleView(TitleViewHolder titleViewHolder, OfficeItem item) {
        titleViewHolder.name.setText(item.name);
        titleViewHolder.location.setText(item.location);
    }

    private void setItemView(final ViewHolder viewHolder, final OfficeItem item) {
        // A row with no pictures passes an empty URL, leaving the fail and stub images to fill the
        // slot.
        final String picUrl = item.picture.size() > 0 ? item.picture.get(0) : "";
        viewHolder.picture.loadImage(picUrl, mLoadOptions, null);

        // Each listing type fills the price and area slots differently. Rooms show area in square
        // metres, seats show a per-seat label, offices show number as a head count, and other
        // types show number alone.
        if (item.type == OfficeItem.TYPE_ROOM) {
            //注意，这里的priceUnitId有可能是错误的，目前只针对月
            viewHolder.price.setText(String.valueOf(item.price));
            viewHolder.priceUnit.setText("元/月");
            viewHolder.areaCount.setText(String.valueOf(item.area));
            viewHolder.areaUnit.setText("m²");
            viewHolder.areaUnit.setVisibility(View.VISIBLE);
        } else if (item.type == OfficeItem.TYPE_SEAT) {
            //工位按priceUnit计价
            viewHolder.price.setText(String.valueOf(item.price));
            // The index comes straight from the server value; for example, priceUnit 3 shows
            // priceTypes[3].
            viewHolder.priceUnit.setText(priceTypes[item.priceUnit]);
            viewHolder.areaUnit.setText("单个工位");
            viewHolder.areaCount.setText("");
        } else if (item.type == OfficeItem.TYPE_OFFICE) {
            viewHolder.price.setText(String.valueOf(item.price));
            viewHolder.priceUnit.setText(priceTypes[item.priceUnit]);
            viewHolder.areaCount.setText(String.valueOf(item.number));
            viewHolder.areaUnit.setText("人办公室");
        } else {
            viewHolder.price.setText(String.valueOf(item.price));
            viewHolder.priceUnit.setText(priceTypes[item.priceUnit]);
            viewHolder.areaUnit.setText(String.valueOf(item.number));
            viewHolder.areaCount.setText("");
        }

        //设置申请入驻按钮
        if (item.hasApplied == 0) {
            viewHolder.applyBtn.setText("申请入驻");
            viewHolder.applyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The reply is acted on only when it is a JsonObject with no service error;
                    // otherwise the button stays as it was and no message appears.
                    ServiceProvider.applyJoinCommunity(item.id, new INetResponse() {
                        @Override
                        public void response(INetRequest req, JsonValue obj) {
                            JsonObject map;
                            if (!(obj instanceof JsonObject)) {
                                return;
                            }

                            map = (JsonObject) obj;
                            if (!ServiceError.noError(map)) {
                                return;
                            }

                            Methods.showToast("申请成功");
                            // The item is marked applied so a later rebind shows the applied
                            // state. The button text is set through the UI handler so the view
                            // change runs on the main thread.
                            item.hasApplied = 1;
                            AppInfo.getUIHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    viewHolder.applyBtn.setText("已申请");
                                }
                            });
                        }
                    });
                }
            });
        } else {
            viewHolder.applyBtn.setText("已申请");
            //复用的view可能还带着其他条目的申请监听
            viewHolder.applyBtn.setOnClickListener(null);
        }
    }

    /**
     * Holder for header rows, which show a building's name and location.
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
     * Holder for listing rows, injected once per inflated view and reused through the view tag.
     */
    static class ViewHolder {
        @InjectView(R.id.picture)
        AutoAttachRecyclingImageView picture;
        @InjectView(R.id.price)
        TextView price;
        @InjectView(R.id.price_unit)
        TextView priceUnit;
        @InjectView(R.id.price_area)
        LinearLayout priceArea;
        @InjectView(R.id.area_unit)
        TextView areaUnit;
        @InjectView(R.id.area_count)
        TextView areaCount;
        @InjectView(R.id.divider)
        View divider;
        @InjectView(R.id.apply_btn)
        Button applyBtn;

        ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
