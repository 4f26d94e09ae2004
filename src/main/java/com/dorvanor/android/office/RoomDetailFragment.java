/*
 * Shows one office listing, which can be a seat, a room or a whole office, and lets the user apply
 * for it or withdraw an application. The listing arrives either as a serialized OfficeItem in the
 * arguments or, when only an id is passed, from getRoomDetail, which stores the parsed item in
 * officeItem and re-runs initView on the UI thread. clickSubmit chooses between applying and
 * cancelling from officeItem.hasApplied, flips that flag on success and posts an OfficeItemEvent
 * on EventBus, which SearchOfficeFragment uses to update the same office in its list. Each
 * runnable posted to the UI handler checks submitBtn first, because onDestroyView clears the
 * injected views.
 */
package com.dorvanor.android.office;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.PhotoActivity;
import com.dorvanor.android.app.TTApplication;
import com.dorvanor.android.img.recycling.view.AutoAttachRecyclingImageView;
import com.dorvanor.android.json.JsonObject;
import com.dorvanor.android.json.JsonValue;
import com.dorvanor.android.main.PhotoAdapter;
import com.dorvanor.android.net.INetRequest;
import com.dorvanor.android.net.INetResponse;
import com.dorvanor.android.service.ServiceProvider;
import com.dorvanor.android.titlebar.ITitleBar;
import com.dorvanor.android.titlebar.TitleBar;
import com.dorvanor.android.titlebar.TitleBarUtils;
import com.dorvanor.android.utils.AppInfo;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.ServiceError;
import com.dorvanor.android.view.MyGridView;

import de.greenrobot.event.EventBus;

/**
 * Implements ITitleBar so the injected TitleBar can ask this fragment for its back button and
 * title view.
 */
public class RoomDetailFragment extends Fragment implements ITitleBar{

    public static final String ARGS_OFFICE_ITEM = "office_item";
    public static final String ARGS_OFFICE_ID = "office_id";

    /**
     * Null until it comes from the arguments or from a loaded detail; initView and clickSubmit
     * both branch on it.
     */
    private OfficeItem officeItem;

    @InjectView(R.id.fragment_tb)
    TitleBar fragmentTb;
    @InjectView(R.id.room_seat_detail)
    TextView roomSeatDetail;
    @InjectView(R.id.photo_grid)
    MyGridView photoGrid;
    @InjectView(R.id.delete_btn)
    Button deleteBtn;
    @InjectView(R.id.submit_btn)
    Button submitBtn;
    @InjectView(R.id.photo_title)
    TextView photoTitle;
    @InjectView(R.id.photo_empty)
    TextView photoEmpty;
    @InjectView(R.id.area_count_unit)
    TextView areaCountUnit;
    @InjectView(R.id.area_count_title)
    TextView areaCountTitle;
    @InjectView(R.id.area_count_text)
    TextView areaCountText;
    @InjectView(R.id.price_unit_text)
    TextView priceUnitText;
    @InjectView(R.id.price_title)
    TextView priceTitle;
    @InjectView(R.id.price_text)
    TextView priceText;
    @InjectView(R.id.area_unit_text)
    TextView areaUnitText;
    @InjectView(R.id.price_unit)
    TextView priceUnit;
    @InjectView(R.id.price_right_arrow)
    ImageView priceRightArrow;
    @InjectView(R.id.area_right_arrow)
    ImageView areaRightArrow;
    @InjectView(R.id.upload_photo)
    AutoAttachRecyclingImageView uploadPhoto;

    private PhotoAdapter mPhotoAdapter;

    private Dialog dialog;

    /**
     * Resolved through the application context when the fragment is constructed, so it does not
     * depend on an attached activity; initView indexes it with officeItem.priceUnit, which must
     * lie within the array.
     */
    private String[] priceTypes = TTApplication.getContext().getResources().getStringArray(R.array.price_type);

    /**
     * Bundle.getInt yields 0 when the argument is absent, and initView treats 0 as having nothing
     * to fetch.
     */
    private int officeId;

    /**
     * Assigned only in getMiddleView; initView writes the title through it, so the title bar must
     * have built its middle view before initView runs.
     */
    TextView titleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            officeItem = (OfficeItem) getArguments().getSerializable(ARGS_OFFICE_ITEM);
            officeId = getArguments().getInt(ARGS_OFFICE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_room_detail, null);
        ButterKnife.inject(this,rootView);
        fragmentTb.setTitleBarListener(this);
        // One loading dialog per view, shared by the apply and cancel branches of clickSubmit.
        dialog = Methods.createLoadingDialog(getActivity(), "");
        mPhotoAdapter = new PhotoAdapter(getActivity());
        photoGrid.setAdapter(mPhotoAdapter);
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the photo viewer over the adapter's whole list, starting at the tapped
                // position.
                PhotoActivity.show(getActivity(),mPhotoAdapter.dataList,position);
            }
        });
        // Called last because initView needs the injected views and the photo adapter created
        // above.
        initView();
        return rootView;
    }

    private void initView(){
        // With no item, the view stays in its layout defaults until getRoomDetail returns and
        // calls initView again with officeItem filled.
        if(officeItem == null){
            if(officeId != 0){
                getRoomDetail();
            }
        } else {
            // The type picks the labels: a TYPE_ROOM item with area 30 shows "30" with the m²
            // unit, a TYPE_OFFICE item with number 8 shows "8" with the office unit, and a seat
            // shows fixed text; for any other type these labels keep their layout text, but price,
            // detail, photos and the button are still filled.
            if (officeItem.type == OfficeItem.TYPE_SEAT){
                areaCountTitle.setText("工位类型");
                titleView.setText("工位信息");
                areaCountText.setText("单个工位");
            } else if (officeItem.type == OfficeItem.TYPE_ROOM){
                areaCountTitle.setText("房间面积");
                titleView.setText("房间信息");
                areaCountUnit.setText("m\u00B2");
                areaCountText.setText(String.valueOf(officeItem.area));
            } else if (officeItem.type == OfficeItem.TYPE_OFFICE){
                areaCountTitle.setText("工位类型");
                titleView.setText("工位信息");
                areaCountText.setText(String.valueOf(officeItem.number));
                areaCountUnit.setText("人办公室");
            }
            priceUnit.setText(priceTypes[officeItem.priceUnit]);
            priceTitle.setText("租金");
            priceText.setText(String.valueOf(officeItem.price));
            roomSeatDetail.setText(!TextUtils.isEmpty(officeItem.detail)? officeItem.detail : "暂无");
            // An empty picture list hides the grid and shows the empty hint; the list itself must
            // not be null.
            if(officeItem.picture.size() < 1){
                photoGrid.setVisibility(View.GONE);
                photoEmpty.setVisibility(View.VISIBLE);
            } else {
                photoEmpty.setVisibility(View.GONE);
                mPhotoAdapter.setData(officeItem.picture);
            }
            // Only the value 1 counts as applied; every other value shows the apply label.
            if (officeItem.hasApplied == 1){
                submitBtn.setText("已申请");
            } else{
                submitBtn.setText("申请入驻");
            }
        }
    }

    /**
     * Expects a response shaped {data:{data:{...}}}; a non-object, an error or a missing level
     * leaves officeItem null and the screen unchanged. Parsing happens in the callback, and only
     * the view update is posted to the UI handler.
     */
    private void getRoomDetail(){
        ServiceProvider.getRoomDetail(officeId, new INetResponse() {
            @Override
            public void response(INetRequest req, JsonValue obj) {
                if(obj instanceof JsonObject){
                    JsonObject map = (JsonObject) obj;
                    if(ServiceError.noError(map)){
                        JsonObject data = map.getJsonObject("data");
                        if(data != null){
                            JsonObject realData = data.getJsonObject("data");
                            if(realData != null){
                                officeItem = OfficeItem.getOfficeItemFromJsonObject(realData);
                                AppInfo.getUIHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The view may have been destroyed while the request was
                                        // in flight.
                                        if (submitBtn == null) return;
                                        initView();
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });
    }

    @OnClick(R.id.submit_btn)
    void clickSubmit(){
        // Until the detail has loaded there is nothing to apply for.
        if(officeItem == null) return;
        // Disabling the button stops a second tap from sending a duplicate request while this one
        // is pending; the callbacks below re-enable it whatever the outcome.
        submitBtn.setEnabled(false);
        submitBtn.setClickable(false);
        Methods.showDialog(getActivity(),dialog);
        if(officeItem.hasApplied == 0){
            ServiceProvider.applyJoinCommunity(officeItem.id, new INetResponse() {
                @Override
                public void response(INetRequest req, JsonValue obj) {
                    if(obj instanceof JsonObject){
                        JsonObject map = (JsonObject) obj;
                        if(ServiceError.noError(map)){
                            Methods.showToast("申请成功");
                            // Lets other screens, such as the search list, show the new apply
                            // state for this office.
                            OfficeItemEvent event = new OfficeItemEvent();
                            event.operation = OfficeItemEvent.APPLY;
                            event.officeId = officeItem.id;
                            event.hasApply = true;
                            EventBus.getDefault().post(event);
                            // Flipped so the next tap takes the cancel branch.
                            officeItem.hasApplied = 1;
                            AppInfo.getUIHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (submitBtn == null) return;
                                    submitBtn.setText("取消申请");
                                }
                            });
                        }
                    }
                    // Runs for every response, including error and non-object ones, so the button
                    // is never left disabled after a reply.
                    AppInfo.getUIHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (submitBtn == null) return;
                            submitBtn.setEnabled(true);
                            submitBtn.setClickable(true);
                        }
                    });
                    Methods.dismissDialog(getActivity(),dialog);
                }
            });
        } else if(officeItem.hasApplied == 1){
            // Mirrors the apply branch: on success it posts a false apply state and resets the
            // flag to 0 so the next tap applies again.
            ServiceProvider.deleteApplyOffice(officeItem.id, new INetResponse() {
                @Override
                public void response(INetRequest req, JsonValue obj) {
                    if(obj instanceof JsonObject){
                        JsonObject map = (JsonObject) obj;
                        if(ServiceError.noError(map)){
                            Methods.showToast("取消申请成功");
                            OfficeItemEvent event = new OfficeItemEvent();
                            event.operation = OfficeItemEvent.APPLY;
                            event.officeId = officeItem.id;
                            event.hasApply = false;
                            EventBus.getDefault().post(event);
                            officeItem.hasApplied = 0;
                            AppInfo.getUIHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (submitBtn == null) return;
                                    submitBtn.setText("申请入驻");
                                }
                            });
                        }
                    }
                    AppInfo.getUIHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (submitBtn == null) return;
                            submitBtn.setEnabled(true);
                            submitBtn.setClickable(true);
                        }
                    });
                    Methods.dismissDialog(getActivity(),dialog);
                }
            });
        }
    }

    @Override
    public void preTitleBar(ViewGroup titleBar) {

    }

    @Override
    public View getLeftView(Context c, ViewGroup parentView) {
        // Back finishes the host activity instead of popping this fragment.
        View view = TitleBarUtils.getLeftBackView(getActivity());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        return view;
    }

    @Override
    public View getMiddleView(Context c, ViewGroup parentView) {
        titleView = TitleBarUtils.getTitleView(getActivity());
        titleView.setText("房间信息");
        return titleView;
    }

    @Override
    public View getRightView(Context c, ViewGroup parentView) {
        return null;
    }

    @Override
    public void postTitleBar(ViewGroup titleBar) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the injected views, which is what the submitBtn checks in the network callbacks
        // rely on.
        ButterKnife.reset(this);
    }
}
