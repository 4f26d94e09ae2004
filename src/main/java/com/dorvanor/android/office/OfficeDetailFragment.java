/*
 * Shows one office community's details: onCreate takes its id from the arguments,
 * getCommunityDetail fetches it, and updateUI fills a list whose header holds name, price, area
 * and location, whose footers hold the description and member grid, and whose rows are the
 * community's offices. Taps on the feed, location and member entries open other fragments through
 * TerminalActivity, using values from mCommunityDetailItem, which the network callback replaces.
 * The title view comes from getMiddleView, and updateUI writes nothing until it and the injected
 * views exist. EventBus apply events update the office rows while the fragment lives.
 */
package com.dorvanor.android.office;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.TerminalActivity;
import com.dorvanor.android.img.recycling.view.AutoAttachRecyclingImageView;
import com.dorvanor.android.json.JsonObject;
import com.dorvanor.android.json.JsonValue;
import com.dorvanor.android.main.SpecialCommunityDynamicFragment;
import com.dorvanor.android.mine.UserInfoFragment;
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
import com.dorvanor.android.view.pulltorefresh.TTPullToRefreshListView;

import de.greenrobot.event.EventBus;

public class OfficeDetailFragment extends Fragment implements ITitleBar{
    /**
     * Bundle key for the community id; onCreate reads it with getInt, so a missing key leaves
     * officeId at 0.
     */
    public static final String ARGS_OFFICE_ID = "office_id";
    private int officeId;
    /**
     * Starts as an empty item so taps before any reply see default values. A successful reply
     * first sets it to null and then to the parsed item, so a reply without the nested data leaves
     * it null and the click handlers fall back.
     */
    private CommunityDetailItem mCommunityDetailItem = new CommunityDetailItem();
    @InjectView(R.id.fragment_tb)
    TitleBar fragmentTb;
    @InjectView(R.id.list_view)
    TTPullToRefreshListView officeList;
    @InjectView(R.id.office_picture)
    AutoAttachRecyclingImageView officePicture;
    TextView officeName;
    TextView priceText;
    TextView officePrice;
    TextView areaText;
    TextView officeArea;
    RelativeLayout locationLayout;
    TextView officeLocation;
    ImageView officeMap;
    TextView communityFeed;
    MyGridView memberGrid;
    TextView officeDesc;
    @InjectView(R.id.apply_btn)
    Button applyBtn;
    private MemberGridAdapter mMemberAdapter;
    private OfficeSearchResultAdapter mOfficeAdapter;
    /**
     * Set by getMiddleView; updateUI skips every view update while it is still null.
     */
    private TextView title;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole fragment lifetime, not just the view, and released in
        // onDestroy.
        EventBus.getDefault().register(this);
        if(getArguments()!=null){
            officeId = getArguments().getInt(ARGS_OFFICE_ID);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Called by EventBus on the main thread. Only APPLY events with a non-zero office id change
     * the apply state of the matching row in the office list.
     */
    public void onEventMainThread(OfficeItemEvent event){
        if(event.operation == OfficeItemEvent.APPLY){
            if(event.officeId != 0){
                mOfficeAdapter.updateApplyState(event.officeId, event.hasApply);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_office_detail, null);
        ButterKnife.inject(this, rootView);
        fragmentTb.setTitleBarListener(this);
        // The list serves only as a scroll container for header, rows and footers, so
        // pull-to-refresh is turned off.
        officeList.setRefreshEnabled(false);
        officeList.getRefreshableView().setDivider(null);
        View headerView = inflater.inflate(R.layout.office_detail_header, null);
        officeName = (TextView)headerView.findViewById(R.id.office_name);
        communityFeed = (TextView)headerView.findViewById(R.id.community_feed);
        communityFeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null after a successful reply that lacked the data object.
                if (mCommunityDetailItem == null) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putInt("community_id", mCommunityDetailItem.id);
                bundle.putString("community_name", mCommunityDetailItem.name);
                TerminalActivity.showFragment(getActivity(), SpecialCommunityDynamicFragment.class, bundle);
            }
        });
        officeLocation = (TextView)headerView.findViewById(R.id.office_location);
        officePrice = (TextView)headerView.findViewById(R.id.office_price);
        officeArea = (TextView)headerView.findViewById(R.id.office_area);
        View footerView = inflater.inflate(R.layout.office_detail_footer, null);
        officeDesc = (TextView)footerView.findViewById(R.id.office_desc);
        View emptyFooter = inflater.inflate(R.layout.office_detail_empty_footer, null);
        View marginView = headerView.findViewById(R.id.margin_view);
        // Margin height is the portrait screen height less the status bar and less 310 passed
        // through Methods.dip2px. For example, 1920 − 75 − 930 = 915 if the conversion gives 930.
        int marginHeight = AppInfo.screenHeightForPortrait - Methods.getStatusBarHeight(getActivity()) - Methods.dip2px(getActivity(), 310.0F);
        marginView.getLayoutParams().height = marginHeight;
        // Same formula with 130 instead of 310, so with the numbers above the picture is 1920 − 75
        // − 390 = 1455 high.
        int pictureHeight = AppInfo.screenHeightForPortrait - Methods.getStatusBarHeight(getActivity()) - Methods.dip2px(getActivity(), 130.0F);
        officePicture.getLayoutParams().height = pictureHeight;

        // Footers are added in this order, so the description and member grid come before the
        // empty footer.
        officeList.getRefreshableView().addHeaderView(headerView);
        officeList.getRefreshableView().addFooterView(footerView);
        officeList.getRefreshableView().addFooterView(emptyFooter);
        officeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        locationLayout = (RelativeLayout)headerView.findViewById(R.id.location_layout);
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A coordinate of exactly 0 counts as missing, so both must be non-zero.
                // coordinateV is passed as longitude and coordinateH as latitude.
                if(mCommunityDetailItem != null && mCommunityDetailItem.coordinateH != 0 && mCommunityDetailItem.coordinateV != 0){
                    Bundle bundle = new Bundle();
                    bundle.putDouble("lbs_longitude", mCommunityDetailItem.coordinateV);
                    bundle.putDouble("lbs_latitude", mCommunityDetailItem.coordinateH);
                    bundle.putString("lbs_address", mCommunityDetailItem.address);
                    TerminalActivity.showFragment(getActivity(), OfficePositionFragment.class, bundle);
                }else{
                    Methods.showToast("该楼盘暂无地理位置信息");
                }
            }
        });
        memberGrid = (MyGridView)footerView.findViewById(R.id.member_grid);
        memberGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // The grid has no header rows, so the click position indexes the member adapter
                // directly.
                bundle.putInt("user_id", ((MemberItem) mMemberAdapter.getItem(position)).userId);
                TerminalActivity.showFragment(getActivity(), UserInfoFragment.class, bundle);
            }
        });
        mMemberAdapter = new MemberGridAdapter(getActivity());
        memberGrid.setAdapter(mMemberAdapter);
        mOfficeAdapter = new OfficeSearchResultAdapter(getActivity());
        officeList.setAdapter(mOfficeAdapter);
        // The request is sent on every view creation, after both adapters exist, because updateUI
        // fills them.
        getCommunityDetail();
        return rootView;
    }

    private void getCommunityDetail(){
        // The reply nests the item under data.data. The item is parsed and updateUI called only
        // when both levels exist. Error replies and non-object replies change nothing.
        ServiceProvider.getCommunityDetail(officeId, new INetResponse() {
            @Override
            public void response(INetRequest req, JsonValue obj) {
                if(obj instanceof JsonObject){
                    JsonObject map = (JsonObject)obj;
                    if (ServiceError.noError(map)) {
                        mCommunityDetailItem = null;
                        JsonObject data = map.getJsonObject("data");
                        if (data != null) {
                            JsonObject realData = data.getJsonObject("data");
                            if (realData != null) {
                                mCommunityDetailItem = CommunityDetailItem.getCommunityDetailItem(realData);
                                updateUI();
                            }
                        }
                    }
                }
            }
        });
    }

    private void updateUI(){
        if(mCommunityDetailItem != null){
            // Posted to the UI handler so the views are touched on its thread even if the response
            // arrives on another one.
            AppInfo.getUIHandler().post(new Runnable() {
                @Override
                public void run() {
                    // ButterKnife.reset nulls the injected views after onDestroyView, and title
                    // exists only once the title bar has asked for it. This guard drops updates
                    // that arrive while either is missing.
                    if(title!= null && officePicture != null && officeName != null ){
                        title.setText(mCommunityDetailItem.name);
                        officePicture.loadImage(mCommunityDetailItem.poster);
                        officeName.setText(mCommunityDetailItem.name);
                        officeLocation.setText(mCommunityDetailItem.address);
                        // Price and member number are shown as bare numbers, with no unit or
                        // formatting.
                        officePrice.setText(String.valueOf(mCommunityDetailItem.price));
                        officeArea.setText(String.valueOf(mCommunityDetailItem.number));
                        if(!TextUtils.isEmpty(mCommunityDetailItem.description)){
                            officeDesc.setVisibility(View.VISIBLE);
                            officeDesc.setText(mCommunityDetailItem.description);
                        }else{
                            officeDesc.setVisibility(View.GONE);
                        }
                        mMemberAdapter.setData(mCommunityDetailItem.memberItemList);
                        mOfficeAdapter.setData(mCommunityDetailItem.officeItemList);
                        // The apply handler is set only once data arrives, so before that a tap on
                        // the button does nothing here.
                        applyBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(mOfficeAdapter.getCount()>0){
                                    // Position 2 is the first office row, past the list's own
                                    // header and the detail header. This matches the offset used
                                    // in OfficeFragment.
                                    officeList.getRefreshableView().setSelection(2);
                                }else{
                                    Methods.showToast("没有可申请房源");
                                }
                            }
                        });
                    }
                }
            });
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinds the injected views. The network callback checks officePicture for null to notice
        // this.
        ButterKnife.reset(this);
    }

    @Override
    public void preTitleBar(ViewGroup titleBar) {

    }

    @Override
    public View getLeftView(Context c, ViewGroup parentView) {
        View view = TitleBarUtils.getLeftBackView(getActivity());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Back finishes the whole host activity rather than popping a fragment.
               getActivity().finish();
            }
        });
        return view;
    }

    @Override
    public View getMiddleView(Context c, ViewGroup parentView) {
        // Kept in a field because updateUI writes the community name into it.
        title = TitleBarUtils.getTitleView(getActivity());
        return title;
    }

    @Override
    public View getRightView(Context c, ViewGroup parentView) {
        // No right-hand view in the title bar.
        return null;
    }

    @Override
    public void postTitleBar(ViewGroup titleBar) {

    }
}
