/*
 * Shows the message list: one summary row from one request plus a paged list of messages from
 * another, both shown through a MessageAdapter. onCreateView builds the view, shows a loading
 * dialog and asks for page 0; onResume asks for the summary row again; pulling down resets to page
 * 0 and asks for both, while loading more raises mPage and asks for the next page. Each network
 * callback parses JSON into SystemMessageModel objects, posts adapter and visibility changes to
 * the UI handler, and ends by calling loadComplete. mPage, mHasMore and mSystemMessageList are
 * shared between the callbacks and the pull listener.
 */
package com.dorvanor.android.session;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.dorvanor.android.R;
import com.dorvanor.android.dao.event.model.SystemMessageModel;
import com.dorvanor.android.json.JsonArray;
import com.dorvanor.android.json.JsonObject;
import com.dorvanor.android.json.JsonValue;
import com.dorvanor.android.net.INetRequest;
import com.dorvanor.android.net.INetResponse;
import com.dorvanor.android.service.ServiceProvider;
import com.dorvanor.android.titlebar.ITitleBar;
import com.dorvanor.android.titlebar.TitleBar;
import com.dorvanor.android.titlebar.TitleBarUtils;
import com.dorvanor.android.utils.AppInfo;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.ServiceError;
import com.dorvanor.android.view.pulltorefresh.TTPullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class MessageCenterFragment extends Fragment implements ITitleBar,
		TTPullToRefreshListView.OnPullDownListener {
	private View rootView;
	@InjectView(R.id.fragment_tb)
	TitleBar fragmentTb;
	@InjectView(R.id.session_list)
	TTPullToRefreshListView mMessageList;
	@InjectView(R.id.no_sesion_view)
	TextView mNoSesionView;
	private Dialog dialog;
	private MessageAdapter mAdapter;
	/**
	 * Zero-based page index sent with the paged request; a reply for page 0 replaces the list, any
	 * later page appends to it.
	 */
	private int mPage;
	private LayoutInflater mInflater;
	/**
	 * Set true by a page that returned at least one item and false by an empty one; loadComplete
	 * uses it to show or hide the auto load-more footer.
	 */
	private boolean mHasMore;
	/**
	 * Messages gathered over all loaded pages; each update hands the whole list to the adapter.
	 */
	private List<SystemMessageModel> mSystemMessageList = new ArrayList<SystemMessageModel>();
	/**
	 * One reused model for the summary row; each good summary reply overwrites its fields in place
	 * rather than making a new object.
	 */
	private SystemMessageModel userMessageSetModel = new SystemMessageModel();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		// The inflated view is kept when the fragment's view is recreated, so it is detached from
		// any earlier parent before being returned again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.activity_session, null);
		}
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		// Binding has to come before any use of fragmentTb, mMessageList or mNoSesionView;
		// onDestroyView resets these fields.
		ButterKnife.inject(this, rootView);
		fragmentTb.setTitleBarListener(this);
		View emptyFooter = mInflater.inflate(R.layout.empty_footer, null);
		mAdapter = new MessageAdapter(getActivity());
		mMessageList.setAdapter(mAdapter);
		mMessageList.setOnPullDownListener(this);
		mMessageList.getRefreshableView().addFooterView(emptyFooter);
		mMessageList.getRefreshableView().setDivider(null);
		// The dialog is dismissed in loadComplete, which each response callback calls whatever the
		// reply was.
		dialog = Methods.createLoadingDialog(getActivity(), "");
		Methods.showDialog(getActivity(), dialog);
		// A recreated view starts from page 0 again, as its adapter is new.
		mPage = 0;
		getSystemMessage();
		registerReceivers();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		getUserMessageSet();
	}

	/**
	 * Fields are copied only when the reply has no error and both the outer and inner data objects
	 * exist; otherwise the model keeps its earlier values, yet it is still posted to the adapter
	 * whenever the reply is a JsonObject.
	 */
	private void getUserMessageSet() {
		ServiceProvider.getSystemMessageSet(new INetResponse() {
			@Override
			public void response(INetRequest req, JsonValue obj) {
				if (obj instanceof JsonObject) {
					JsonObject map = (JsonObject) obj;
					if (ServiceError.noError(map)) {
						JsonObject data = map.getJsonObject("data");
						if (data != null) {
							JsonObject realData = data.getJsonObject("data");
							if (realData != null) {
								userMessageSetModel.type = SystemMessageModel.TYPE_USER_MESSAGE_SET;
								// The cast to int drops any fraction in the number read.
								userMessageSetModel.unreadCount = (int) realData
										.getNum("newReplyNumber");
								userMessageSetModel.relatedUserName = realData
										.getString("relatedUserName");
								userMessageSetModel.content = realData
										.getString("content");
								userMessageSetModel.createTime = realData
										.getNum("createTime");
								userMessageSetModel.headPicture = realData
										.getString("headPicture");
							}
						}
					}
					// Adapter changes are made on the UI thread, so the add is posted to the UI
					// handler.
					AppInfo.getUIHandler().post(new Runnable() {
						@Override
						public void run() {
							mAdapter.addUserSet(userMessageSetModel);
						}
					});
					// Shows the list again if it was hidden as empty before this row came.
					updateUI();
				}
				loadComplete();
			}
		});
	}

	/**
	 * Asks for page mPage. Worked example: pages 0 and 1 return 20 and 5 items, so the list holds
	 * 25 and mHasMore stays true; page 2 returns none, so mHasMore turns false and loadComplete
	 * hides the footer. An empty page 0 also shows a toast.
	 */
	private void getSystemMessage() {
		ServiceProvider.getSystemMessage(mPage, new INetResponse() {
			@Override
			public void response(INetRequest req, JsonValue obj) {
				if (obj instanceof JsonObject) {
					JsonObject map = (JsonObject) obj;
					if (ServiceError.noError(map)) {
						// On page 0 the old list is cleared only after a good reply, so a failed
						// refresh keeps what was shown.
						if (mPage == 0) {
							mSystemMessageList.clear();
						}
						JsonArray realData = map.getJsonObject("data")
								.getJsonArray("data");
						if (realData != null && realData.size() > 0) {
							mHasMore = true;
							mSystemMessageList
									.addAll(getSystemMessageFromJsonArray(realData));
						} else {
							if (mPage == 0) {
								Methods.showToast("暂无系统消息");
							}
							mHasMore = false;
						}
						updateUI();
					} else if (mPage > 0) {
						// A failed load-more steps the page back, so the next one asks for it again.
						mPage--;
					}
				}
				loadComplete();
			}
		});
	}

	/**
	 * Converts each element, cast to JsonObject, in array order; a null or empty array gives an
	 * empty list, not null.
	 */
	public static List<SystemMessageModel> getSystemMessageFromJsonArray(
			JsonArray array) {
		List<SystemMessageModel> items = new ArrayList<SystemMessageModel>();
		if (array != null && array.size() != 0) {
			for (int i = 0; i < array.size(); i++) {
				JsonObject object = (JsonObject) array.get(i);
				items.add(getSystemMessageFromJsonObject(object));
			}
		}
		return items;
	}

	/**
	 * A null or empty object gives a model with default field values; numeric ids are cast to int,
	 * while createTime is stored without the cast.
	 */
	public static SystemMessageModel getSystemMessageFromJsonObject(
			JsonObject object) {
		SystemMessageModel item = new SystemMessageModel();
		if (object != null && object.size() != 0) {
			item.id = (int) object.getNum("id");
			item.type = (int) object.getNum("type");
			item.relatedUserId = (int) object.getNum("relatedUserId");
			item.relatedUserName = object.getString("relatedUserName");
			item.eventId = (int) object.getNum("eventId");
			item.content = object.getString("content");
			item.createTime = object.getNum("createTime");
			item.hasRead = object.getBool("hasRead");
			item.headPicture = object.getString("headPicture");
		}
		return item;
	}

	/**
	 * Gives the adapter the full list, then shows either the empty-state text or the list, going
	 * by the adapter's count.
	 */
	private void updateUI() {
		AppInfo.getUIHandler().post(new Runnable() {
			@Override
			public void run() {
				mAdapter.setData(mSystemMessageList);
				// After onDestroyView the injected views are reset, so a late reply stops here;
				// setData above still runs.
				if (mMessageList == null) {
					return;
				}
				if (mAdapter.getCount() == 0) {
					mNoSesionView.setVisibility(View.VISIBLE);
					mMessageList.setVisibility(View.GONE);
				} else {
					mNoSesionView.setVisibility(View.GONE);
					mMessageList.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Runs at the end of every response; the dialog is dismissed on the calling thread, while the
	 * list's refresh and load-more states are ended on the UI thread.
	 */
	public void loadComplete() {
		Methods.dismissDialog(getActivity(), dialog);
		AppInfo.getUIHandler().post(new Runnable() {
			@Override
			public void run() {
				if (mMessageList == null) {
					return;
				}
				mMessageList.onRefreshComplete();
				mMessageList.onLoadMoreComplete();
				if (mHasMore) {
					mMessageList.showAutoLoadMore();
				} else {
					mMessageList.hideAutoLoadMore();
				}
			}
		});
	}

	private BroadcastReceiver updateSessionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	private void registerReceivers() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Clears the view bindings; the posted runnables check mMessageList for null to cope with
	 * this.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ButterKnife.reset(this);
	}

	@Override
	public void preTitleBar(ViewGroup titleBar) {

	}

	@Override
	public View getLeftView(Context c, ViewGroup parentView) {
		return null;
	}

	/**
	 * The title bar takes its middle view from here; the left and right views are null, so neither
	 * side shows anything.
	 */
	@Override
	public View getMiddleView(Context c, ViewGroup parentView) {
		TextView middleView = TitleBarUtils.getTitleView(getActivity());
		middleView.setText("消息中心");
		return middleView;
	}

	@Override
	public View getRightView(Context c, ViewGroup parentView) {
		return null;
	}

	@Override
	public void postTitleBar(ViewGroup titleBar) {

	}

	/**
	 * Starts both requests; each calls loadComplete when it answers, so the dialog and list states
	 * are ended twice.
	 */
	@Override
	public void onRefresh() {
		mPage = 0;
		getUserMessageSet();
		getSystemMessage();
	}

	@Override
	public void onMore() {
		// The page number goes up before the request; a failed load steps it back.
		mPage++;
		getSystemMessage();
	}

}
