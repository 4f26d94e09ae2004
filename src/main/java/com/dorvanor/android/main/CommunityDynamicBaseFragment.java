/*
 * Shows a paged, pull-to-refresh list of dynamics whose source the subclass picks through getType,
 * and lets the user reply to one of them. getDynamics sends the request for the current mPage. Its
 * callback clears mDynamicItems on page 0, appends each page and sets mHasMore, then updateUI and
 * loadComplete post the list and the refresh state to the UI thread. onRefresh and the REFRESH
 * event reset mPage to 0, and onMore increments it. A location client started in onCreateView
 * fills mLat and mLng, which only the recommend request sends, and EventBus events update the
 * adapter in place.
 */
package com.dorvanor.android.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dorvanor.android.R;
import com.dorvanor.android.json.JsonArray;
import com.dorvanor.android.json.JsonObject;
import com.dorvanor.android.json.JsonValue;
import com.dorvanor.android.main.data.DynamicItem;
import com.dorvanor.android.net.INetRequest;
import com.dorvanor.android.net.INetResponse;
import com.dorvanor.android.service.ServiceProvider;
import com.dorvanor.android.utils.AppInfo;
import com.dorvanor.android.utils.BaiduLbsUtils;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.ServiceError;
import com.dorvanor.android.view.pulltorefresh.TTPullToRefreshListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/*
 * 社区动态基类
 */
public abstract class CommunityDynamicBaseFragment extends Fragment implements TTPullToRefreshListView.OnPullDownListener, BDLocationListener {

	/**
	 * ButterKnife injects these in onCreateView and resets them in onDestroyView, so they are only
	 * usable while the view exists.
	 */
	@InjectView(R.id.listview) TTPullToRefreshListView mCommentListView;
	@InjectView(R.id.reply_layout) RelativeLayout replyLayout;
	@InjectView(R.id.reply_edit) EditText replyEdit;//评论内容
	@InjectView(R.id.send_btn) Button sendBtn;
	
	/**
	 * Created in onCreateView and shown before the first load; loadComplete dismisses it after
	 * every response, including failed ones.
	 */
	protected Dialog dialog;
	
	/**
	 * Set by showReplyLayout(true, ...) and read by replyComment, so the reply bar must be opened
	 * with the target ids before send is tapped.
	 */
	protected int mReplyDynamicId;
	protected int mToId;
	/**
	 * Zero-based page index; a response for page 0 replaces the list, while a higher page appends
	 * to it.
	 */
	protected int mPage = 0;
	
	protected DynamicAdapter mDynamicAdapter;
	/**
	 * Accumulates every loaded page; updateUI hands the whole list to the adapter.
	 */
	protected List<DynamicItem> mDynamicItems = new ArrayList<DynamicItem>();
	final protected int PAGE_SIZE = 10;
	/**
	 * True when the last response held at least one item, so a full last page still triggers one
	 * more request, which returns empty and hides the load-more footer.
	 */
	protected boolean mHasMore = false;
	/**
	 * Read only by the TYPE_SPECIAL_COMMUNITY request and stays 0 unless a subclass sets it.
	 */
	protected int communityId;
	protected String communityName;// 选择的社区的名称
	
	/**
	 * Cleared after the first response, so the community feed shows no empty-list toast on its
	 * first load.
	 */
	protected boolean isFirst = true;//第一次进入
	
	protected static final int TYPE_COMMUNITY = 0;//社区动态
	protected static final int TYPE_RECOMMEND = 1;//推荐
	protected static final int TYPE_SPECIAL_COMMUNITY = 2;//别人或者某个社区
	
	/**
	 * Chooses the request in getDynamics; a value other than the three TYPE_ constants sends no
	 * request.
	 */
	protected abstract int getType();
	
	/**
	 * Stays 0 until a successful fix and is reset to 0 when a fix fails.
	 */
	private double mLat ;
	private double mLng ;
	private LocationClient mLocClient;
	/**
	 * Toggled in onResume and onPause; empty-result toasts are shown only while it is true.
	 */
	private boolean isForeGround;//判断是否前台activity
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with unregister in onDestroy; until then onEventMainThread receives each
		// DynamicEvent on the main thread.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		// mLocClient is null when no view was ever created, because only startLocate builds it.
		if (mLocClient != null)
			mLocClient.stop();
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isForeGround = true;//设置为前台
	}
	
	@Override
	public void onPause() {
		isForeGround = false;
		super.onPause();
	}
	
	/**
	 * EventBus接收事件
	 * @param event
	 */
	public void onEventMainThread(DynamicEvent event){
		// Operations: DELETE removes a dynamic, REFRESH reloads from page 0 after a new post, PRAISE
		// updates a praise state, DELETE_REPLY removes a reply. Id 0 is treated as "no id" and ignored.
		if(event.operation == DynamicEvent.DELETE){//删除动态
			if (event.dynamicId != 0 && mDynamicAdapter != null) {
				mDynamicAdapter.removeItemById(event.dynamicId);
			}
		}else if(event.operation == DynamicEvent.REFRESH){//发布动态
			
			mPage = 0;
			getDynamics();
			
		}else if(event.operation == DynamicEvent.PRAISE){//赞
			
			if (event.dynamicId != 0 && mDynamicAdapter != null) {
				mDynamicAdapter.praiseItem(event.dynamicId, event.praise);
			}
			
		}else if(event.operation == DynamicEvent.DELETE_REPLY){//删除回复
			
			if (event.dynamicId != 0 && event.replyId != 0 && mDynamicAdapter != null) {
				mDynamicAdapter.deleteReply(event.dynamicId, event.replyId);
			}
			
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_dynamic, container, false);
		ButterKnife.inject(this, rootView);
		
		View emptyFooter = inflater.inflate(R.layout.empty_footer, null);
		// A new adapter is built each time the view is recreated, and it then receives
		// mDynamicItems through updateUI.
		mDynamicAdapter = new DynamicAdapter(getActivity(), this, getActivity());
		mCommentListView.setAdapter(mDynamicAdapter);
		mCommentListView.setOnPullDownListener(this);
		
		mCommentListView.getRefreshableView().setDrawingCacheEnabled(false);
		mCommentListView.getRefreshableView().setFadingEdgeLength(0);
		mCommentListView.getRefreshableView().setHeaderDividersEnabled(false);
		mCommentListView.getRefreshableView().setFooterDividersEnabled(false);
		mCommentListView.getRefreshableView().addFooterView(emptyFooter);
		mCommentListView.getRefreshableView().setDivider(null);
		
		dialog = Methods.createLoadingDialog(getActivity(), "");
		// Runs on every view creation; startLocate reuses the existing client and only restarts it
		// if it is stopped.
		startLocate();
		return rootView;
	}
	
	private void startLocate() {
		// The client and its listener registration are created once and survive view recreation.
		if (mLocClient == null) {
			mLocClient = new LocationClient(getActivity());
			mLocClient.registerLocationListener(this);

			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);// gps
			option.setCoorType("bd09ll");
			// Asks for periodic fixes every 1000 ms, but onReceiveLocation stops the client after
			// the first non-null result, so in practice one fix is taken.
			option.setScanSpan(1000);

			option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
			mLocClient.setLocOption(option);
		}
		if (!mLocClient.isStarted()) {
			mLocClient.start();
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Loads whatever page mPage holds, which is 0 on the first view.
		Methods.showDialog(getActivity(), dialog);
		getDynamics();
	}
	
	@Override
	public void onRefresh() {
		mPage = 0;
		getDynamics();
	}

	@Override
	public void onMore() {
		// Pre-incremented before the request; the failure branch of the callback steps it back.
		mPage++;
		getDynamics();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The detail request code returns the id of a dynamic deleted on another screen; an id of 0
		// is ignored.
		if (requestCode == DynamicDetailFragment.REQUEST_CODE_DYNAMIC_DETAIL && resultCode == Activity.RESULT_OK && data != null) {
			int id = data.getIntExtra("dynamic_id", 0);
			if(id != 0 && mDynamicAdapter != null){
				mDynamicAdapter.removeItemById(id);
			}
		}
	}
	
	public void updateUI() {
		// Posted to the UI handler so the adapter is only touched on the main thread, whatever
		// thread the response arrives on.
		AppInfo.getUIHandler().post(new Runnable() {
			
			@Override
			public void run() {
				if (mDynamicAdapter != null) {
					mDynamicAdapter.setData(mDynamicItems);
				}
			}
		});
	}
	
	protected void getDynamics(){
		INetResponse response = new INetResponse() {
			
			@Override
			public void response(INetRequest req, JsonValue value) {
				// A response that is not an object skips the list update but still reaches
				// loadComplete, so the dialog and the refresh spinner always close.
				if (value instanceof JsonObject) {
					JsonObject map = (JsonObject) value;
					
					if (ServiceError.noError(map)) {
						// Clearing happens only on success, so a failed refresh keeps the items
						// already shown.
						if (mPage == 0) {
							mDynamicItems.clear();
						}
						
						JsonObject data = map.getJsonObject("data");
						
						if (data != null) {
							JsonArray array = data.getJsonArray("data");
							// Example: page 2 returns 10 items, which are appended and mHasMore is
							// true; page 3 returns none, so mHasMore turns false and no toast is
							// shown because mPage is not 0.
							if (array != null && array.size() > 0) {
								mHasMore = true;
								mDynamicItems.addAll(DynamicItem.getDynamicFromJsonArray(array));
							}else{
								mHasMore = false;
								
								// The community feed toasts only on a later empty page-0 load in
								// the foreground; the other types toast on any empty page 0 in the
								// foreground.
								if(getType() == TYPE_COMMUNITY){
									
									if(mPage == 0 && !isFirst && isForeGround){
										Methods.showToast(R.string.no_dynamic_toast);
									}
									
								}else{
									
									if(mPage == 0  && isForeGround){
										Methods.showToast(R.string.no_dynamic_toast);
									}
								}
								
							}
							// Runs even when the page was empty, so a cleared page-0 list is shown
							// as empty.
							updateUI();
						}
					} else if (mPage > 0) {
						// A failed load-more steps the page back, so the next one asks for it again.
						mPage--;
					}
				}
				
				isFirst = false;
				loadComplete();
			}
		};
		
		if(getType() == TYPE_COMMUNITY){
			ServiceProvider.getMyCommunityDynamics(mPage, response);
		}else if(getType() == TYPE_RECOMMEND){
			ServiceProvider.getRecommendDynamics(mPage, mLng, mLat, response);
		}else if(getType() == TYPE_SPECIAL_COMMUNITY){
			ServiceProvider.getSpecialCommunityDynamics(mPage, communityId, response);
		}
	}
	
	public void loadComplete() {
		Methods.dismissDialog(getActivity(), dialog);
		AppInfo.getUIHandler().post(new Runnable() {

			@Override
			public void run() {
				if (mCommentListView != null) {
					mCommentListView.onRefreshComplete();
					mCommentListView.onLoadMoreComplete();
					
					// Shows the auto load-more footer only when the last page had items.
					if (mHasMore) {
						mCommentListView.showAutoLoadMore();
					}else {
						mCommentListView.hideAutoLoadMore();
					}
				}
			}
		});
	}
	
	/**
	 * Opening stores the reply target and shows the keyboard; closing clears the typed text and
	 * hides the keyboard.
	 */
	protected void showReplyLayout(boolean isShow, int dynamicId, int toId) {
		replyLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
		if(isShow){
			mReplyDynamicId = dynamicId;
			mToId = toId;
			replyEdit.requestFocus();
			Methods.showSoftInputMethods(replyEdit);
		}else{
			replyEdit.setText("");
			Methods.hideSoftInputMethods(replyEdit);
		}
	}
	
	@OnClick(R.id.send_btn)
	void replyComment(){
		// Whitespace-only input is rejected, but accepted text is sent untrimmed.
		if(TextUtils.isEmpty(replyEdit.getText().toString().trim())){
			Methods.showToast("请输入回复内容");
		}else{
			String reply = replyEdit.getText().toString();
			ServiceProvider.replyDynamic(mReplyDynamicId, mToId, reply, new INetResponse() {
				
				@Override
				public void response(INetRequest req, final JsonValue value) {
					if(value instanceof JsonObject){
						JsonObject map = (JsonObject) value;
						if(ServiceError.noError(map)){
							Methods.showToast("回复成功");
							// Reloads from page 0, so pages loaded by load-more are not appended again.
							mPage = 0;
							getDynamics();
						}
					}
				}
			});
			// The bar closes as soon as the request is sent, without waiting for the response; the
			// text was already captured in reply.
			showReplyLayout(false, 0, 0);
		}
		
	}
	
	/**
	 * 
	 * @return 是否消耗了
	 */
	protected boolean onBackPressed(){
		// Returns true only when the reply bar was open and this call closed it.
		boolean isConsume = false;
		if(replyLayout.getVisibility() == View.VISIBLE){
			replyEdit.setText("");
			Methods.hideSoftInputMethods(replyEdit);
			replyLayout.setVisibility(View.GONE);
			isConsume = true;
		}
		return isConsume;
	}

	public void onDestroyView() {
		super.onDestroyView();
		ButterKnife.reset(this);
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		boolean isLocateSuccess = false;
		if (location != null) {
			// Stops after the first non-null callback, whether the fix succeeded or not.
			mLocClient.stop();
			
			if (!BaiduLbsUtils.isLocateSuccess(location.getLocType())) {
				Methods.showToast(R.string.locate_failed);
			} else {
				isLocateSuccess = true;
			}
		}
		
		// A null location also lands here and resets the coordinates to 0 without a toast.
		if(isLocateSuccess){
			mLat = location.getLatitude();
			mLng = location.getLongitude();
		}else{
			mLat = 0;
			mLng = 0;
		}
	}
	
}
