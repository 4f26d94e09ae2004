/*
 * Shows a single paged message list fetched through ServiceProvider.getUserMessage, with a back
 * button that finishes the host activity. onCreateView reads the message type from the arguments,
 * builds the view, shows a loading dialog and asks for page 0. Pulling down resets to page 0, and
 * loading more raises mPage and asks for the next page. The response callback parses the JSON into
 * SystemMessageModel objects, posts the adapter and visibility changes to the UI handler, and
 * calls loadComplete. mPage, mHasMore and mSystemMessageList are shared between the callback and
 * the pull listener.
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

public class MessageCenterSubFragment extends Fragment implements ITitleBar,
		TTPullToRefreshListView.OnPullDownListener {

	/**
	 * Values for the message type stored in the fragment arguments under ARGS_MESSAGE_TYPE.
	 */
	public static final int ARGS_TYPE_USER = 1;
	public static final int ARGS_TYPE_SYSTEM = 2;
	public static final String ARGS_MESSAGE_TYPE = "message_type";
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
	 * Zero-based page index; a reply for page 0 replaces the list, any later page appends to it.
	 */
	private int mPage;
	private LayoutInflater mInflater;
	/**
	 * Turned on by a page with items and off by an empty one; decides whether the load-more footer
	 * shows.
	 */
	private boolean mHasMore;
	private List<SystemMessageModel> mSystemMessageList = new ArrayList<SystemMessageModel>();
	private int mMessageType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no arguments mMessageType keeps its current value, 0 on a new instance; getInt also
		// gives 0 when the key is absent.
		if (getArguments() != null) {
			mMessageType = getArguments().getInt(ARGS_MESSAGE_TYPE);
		}
		mInflater = inflater;
		// The inflated view is kept across view recreation and must be detached from an old parent
		// before it is returned.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.activity_session, null);
		}
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		ButterKnife.inject(this, rootView);
		fragmentTb.setTitleBarListener(this);
		// Sets the empty-state text that updateUI shows when the adapter has no rows.
		mNoSesionView.setText("暂无消息");
		View emptyFooter = mInflater.inflate(R.layout.empty_footer, null);
		mAdapter = new MessageAdapter(getActivity());
		mMessageList.setAdapter(mAdapter);
		mMessageList.setOnPullDownListener(this);
		mMessageList.getRefreshableView().addFooterView(emptyFooter);
		mMessageList.getRefreshableView().setDivider(null);
		// Dismissed in loadComplete at the end of each response.
		dialog = Methods.createLoadingDialog(getActivity(), "");
		Methods.showDialog(getActivity(), dialog);
		// A recreated view starts from page 0 again, as its adapter is new.
		mPage = 0;
		getSystemMessage();
		registerReceivers();
		return rootView;
	}

	/**
	 * Example: pages 0 and 1 give 20 and 5 items, so the list holds 25; an empty page 2 sets
	 * mHasMore false. An empty page 0 also shows a toast.
	 */
	private void getSystemMessage() {
		INetResponse response = new INetResponse() {
			@Override
			public void response(INetRequest req, JsonValue obj) {
				if (obj instanceof JsonObject) {
					JsonObject map = (JsonObject) obj;
					if (ServiceError.noError(map)) {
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
								Methods.showToast("暂无消息");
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
		};
		// mPage is passed now but read again inside the callback when the reply arrives, so the
		// callback sees any change made since.
		ServiceProvider.getUserMessage(mPage, response);
	}

	/**
	 * Each element is cast to JsonObject and converted in order; null or empty input gives an
	 * empty list.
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
	 * A null or empty object gives a model with default fields; ids are cast to int, while
	 * createTime is stored without the cast.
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
	 * Runs on the UI thread: hands the adapter the full list, then swaps between the empty-state
	 * text and the list by the adapter's count.
	 */
	private void updateUI() {
		AppInfo.getUIHandler().post(new Runnable() {
			@Override
			public void run() {
				mAdapter.setData(mSystemMessageList);
				// Once onDestroyView has reset the bindings, a late reply stops here.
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
	 * The dialog is dismissed on the calling thread; the list's refresh and load-more states are
	 * ended on the UI thread.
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
	 * Clears the view bindings, which the posted runnables guard against with the null check.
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
		// The back view finishes the whole host activity, not just this fragment.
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
		TextView middleView = TitleBarUtils.getTitleView(getActivity());
		middleView.setText("消息");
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
	 * Only the paged list is fetched again; this screen has no summary row.
	 */
	@Override
	public void onRefresh() {
		mPage = 0;
		getSystemMessage();
	}

	@Override
	public void onMore() {
		// Incremented before the request; a failed request steps it back.
		mPage++;
		getSystemMessage();
	}

}
