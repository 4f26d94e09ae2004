/*
 * Lets the user pick an office building and publish seats or rooms in it. Typing in the header
 * search box queries building names, and the matches appear in a filter list. Picking one stores
 * its id and name here and in SettingManager, then loads the user's listings for that building
 * into MyPublishOfficeAdapter. communityId, communityName and hasSetOfficeName are shared by the
 * text watcher, the filter click, the clear button and the publish buttons. Network callbacks hand
 * UI work to AppInfo's UI handler, and a RESULT_OK return from a publish screen reloads from page
 * 0.
 */
package com.dorvanor.android.office;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.TerminalActivity;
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
import com.dorvanor.android.utils.SettingManager;
import com.dorvanor.android.view.EditTextWithClearButton;
import com.dorvanor.android.view.pulltorefresh.TTPullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class NewPublishOfficeFragment extends Fragment implements
		ITitleBar, TTPullToRefreshListView.OnPullDownListener {
	@InjectView(R.id.fragment_tb)
	TitleBar fragmentTb;
	@InjectView(R.id.list_view)
	TTPullToRefreshListView listView;
	@InjectView(R.id.search_list)
	ListView filterListView;

	/**
	 * Bundle key under which the chosen building's id is passed to the publish fragments.
	 */
	public static final String ARGS_OFFICE_ID = "office_id";

	/**
	 * Page sent to getMyPublishOffice; page 0 clears officeItems before the reply is appended, and
	 * higher pages append.
	 */
	private int mPage;
	private List<OfficeItem> officeItems = new ArrayList<OfficeItem>();
	/**
	 * Set to true when a reply page holds buildings and to false when it is empty.
	 */
	private boolean mHasMore;
	private EditTextWithClearButton editText;
	private int communityId;
	private String communityName;
	/**
	 * True only after a building is picked from the filter list or restored from settings. Both
	 * publish buttons require it.
	 */
	private boolean hasSetOfficeName;

	/**
	 * Request codes for the publish screens, also used by MyPublishOfficeAdapter when editing an
	 * existing row.
	 */
	public static final int REQUEST_CODE_ROOM = 1;
	public static final int REQUEST_CODE_SEAT = 2;
	private OfficeFilterAdapter filterAdapter;
	private MyPublishOfficeAdapter mRoomAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_publish, null);
		ButterKnife.inject(this, rootView);
		fragmentTb.setTitleBarListener(this);

		mRoomAdapter = new MyPublishOfficeAdapter(getActivity(), this);
		listView.setAdapter(mRoomAdapter);

		View headView = inflater.inflate(R.layout.publish_office_header, null);
		listView.getRefreshableView().addHeaderView(headView);
		listView.getRefreshableView().setDivider(null);
		listView.setRefreshEnabled(false);

		headView.findViewById(R.id.publish_seat).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Blank text shows a "please enter the office building name first" toast.
						// Text that was typed but not picked from the list shows a "this office
						// building does not exist" toast.
						if (TextUtils.isEmpty(editText.getText().toString()
								.trim())) {
							Methods.showToast("请先输入写字楼名称");
							return;
						} else {
							if (hasSetOfficeName) {
								Bundle bundle = new Bundle();
								bundle.putInt(ARGS_OFFICE_ID, communityId);
								TerminalActivity.showFragmentForResult(
										NewPublishOfficeFragment.this,
										PublishSeatFragment.class, bundle,
										REQUEST_CODE_SEAT);
							} else {
								Methods.showToast("该写字楼不存在");
							}
						}
					}
				});
		headView.findViewById(R.id.publish_room).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same checks as the seat button, but this opens PublishRoomFragment with
				// REQUEST_CODE_ROOM.
				if (TextUtils.isEmpty(editText.getText().toString().trim())) {
					Methods.showToast("请先输入写字楼名称");
				} else {
					if (hasSetOfficeName) {
						Bundle bundle = new Bundle();
						bundle.putInt(ARGS_OFFICE_ID, communityId);
						TerminalActivity.showFragmentForResult(
								NewPublishOfficeFragment.this,
								PublishRoomFragment.class, bundle,
								REQUEST_CODE_ROOM);
					} else {
						Methods.showToast("该写字楼不存在");
					}
				}
			}
		});

		// Assigned after the click listeners above, which only read it when clicked.
		editText = (EditTextWithClearButton) headView.findViewById(R.id.search_edit);
		// Clearing forgets the chosen building and empties both lists, the same as the empty-text
		// branch of the watcher.
		editText.setOnClearButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hasSetOfficeName = false;
				communityName = "";
				communityId = 0;
				mRoomAdapter.setData(new ArrayList<OfficeItem>());
				filterListView.setVisibility(View.GONE);
				filterAdapter.setData(new ArrayList<OfficeItem>());
			}
		});
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			// Text that differs from the chosen name drops the choice and starts a new name query.
			// Text equal to communityName comes from the filter click or the restore below calling
			// setText; that path hides the filter and keyboard and loads the listings. For
			// example, picking "A" sets communityName to "A" first, so setText("A") lands in the
			// equal branch.
			@Override
			public void afterTextChanged(Editable s) {
				String key = s.toString();
				if (key.length() > 0) {
					if (!key.equals(communityName)) {
						hasSetOfficeName = false;
						communityName = "";
						communityId = 0;
						query(key);
						mRoomAdapter.setData(new ArrayList<OfficeItem>());
					} else {
						filterListView.setVisibility(View.GONE);
						Methods.hideSoftInputMethods(editText);
						getMyPublish();
					}
				} else {
					hasSetOfficeName = false;
					communityName = "";
					communityId = 0;
					mRoomAdapter.setData(new ArrayList<OfficeItem>());
					filterListView.setVisibility(View.GONE);
					filterAdapter.setData(new ArrayList<OfficeItem>());
				}
			}
		});

		// Created after the watcher that uses it, but before any setText in this method can fire
		// that watcher.
		filterAdapter = new OfficeFilterAdapter();
		filterListView.setAdapter(filterAdapter);
		filterListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
											View view, int position, long id) {
						// communityName must be set before setText so that the watcher sees the
						// same text and loads listings instead of querying again.
						hasSetOfficeName = true;
						OfficeItem item = (OfficeItem) filterAdapter.getItem(position);
						communityName = item.name;
						communityId = item.id;
						editText.setText(communityName);
						filterListView.setVisibility(View.GONE);

						// Saved so that the next onCreateView restores this building.
						SettingManager.getInstance().setLatestOfficeId(communityId);
						SettingManager.getInstance().setLatestOfficeName(communityName);
					}
				});
		filterListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Scrolling the suggestions hides the keyboard so that more of them are visible.
				Methods.hideSoftInputMethods(editText);
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				filterListView.setVisibility(View.GONE);
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		//获得保存的数据
		communityId = SettingManager.getInstance().getLatestOfficeId();
		communityName = SettingManager.getInstance().getLatestOfficeName();

		// A saved id of 0 means no building was chosen before.
		if(communityId != 0) {
			hasSetOfficeName = true;
			editText.setText(communityName);
			getMyPublish();
		}

		return rootView;
	}

	/**
	 * Fills items on the response callback and then posts them to the UI thread. The null check
	 * skips the update once ButterKnife.reset has cleared the views in onDestroyView.
	 */
	private void query(String key) {
		final List<OfficeItem> items = new ArrayList<OfficeItem>();
		ServiceProvider.queryCommunityName(key, new INetResponse() {
			@Override
			public void response(INetRequest req, JsonValue obj) {
				// An error or a non-object reply changes nothing. A reply with data but no matches
				// still shows the filter list, empty.
				if (obj instanceof JsonObject) {
					JsonObject map = (JsonObject) obj;
					if (ServiceError.noError(map)) {
						JsonObject data = map.getJsonObject("data");
						if (data != null) {
							JsonArray realData = data.getJsonArray("data");
							if (realData != null && realData.size() > 0) {
								for (int i = 0; i < realData.size(); i++) {
									JsonObject object = (JsonObject) realData
											.get(i);
									OfficeItem item = new OfficeItem();
									item.id = (int) object.getNum("id");
									item.name = object.getString("name");
									items.add(item);
								}
							}
							AppInfo.getUIHandler().post(new Runnable() {
								@Override
								public void run() {
									if (filterListView == null) return;
									filterListView.setVisibility(View.VISIBLE);
									filterAdapter.setData(items);
								}
							});
						}
					}
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked, so a RESULT_OK from either publish screen reloads page 0.
		if (resultCode == Activity.RESULT_OK) {
			mPage = 0;
			getMyPublish();
		}
	}

	/**
	 * Name suggestions for the search box; setData copies the given list.
	 */
	class OfficeFilterAdapter extends BaseAdapter {
		private List<OfficeItem> data = new ArrayList<OfficeItem>();

		public void setData(List<OfficeItem> list) {
			data.clear();
			data.addAll(list);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			ViewHolder vh = null;
			OfficeItem office = this.data.get(position);
			if (view == null) {
				view = View.inflate(getActivity(),
						R.layout.auto_complete_list_item, null);
				vh = new ViewHolder();
				vh.officeName = (TextView) view.findViewById(R.id.office_name);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}

			vh.officeName.setText(office.name);
			return view;
		}

		class ViewHolder {
			TextView officeName;
		}
	}

	/**
	 * Queries the current page for communityId.
	 */
	private void getMyPublish() {
		ServiceProvider.getMyPublishOffice(mPage, communityId,
				new INetResponse() {
					@Override
					public void response(INetRequest req, JsonValue obj) {
						if (obj instanceof JsonObject) {
							JsonObject map = (JsonObject) obj;
							if (ServiceError.noError(map)) {
								if(mPage == 0) {
									officeItems.clear();
								}
								JsonObject data = map.getJsonObject("data");
								if (data != null) {
									JsonArray realData = data
											.getJsonArray("data");
									// Only the first building in the reply is used. An empty page
									// sets mHasMore to false.
									if (realData != null && realData.size() > 0) {
										mHasMore = true;
										officeItems
												.addAll(BuildingItem
														.parseBuildingFromJsonArray(
																realData)
														.get(0).officeList);
									} else {
										mHasMore = false;
									}
									// Called for empty pages too, so page 0 with no results clears
									// the list.
									updateUI();
								}
							}
						}
					}
				});
	}

	/**
	 * The adapter copies officeItems when the posted runnable runs on the UI thread.
	 */
	private void updateUI() {
		AppInfo.getUIHandler().post(new Runnable() {
			@Override
			public void run() {
				mRoomAdapter.setData(officeItems);
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Sets the injected views to null, which the query callback checks for.
		ButterKnife.reset(this);
	}

	@Override
	public void preTitleBar(ViewGroup titleBar) {

	}

	@Override
	public View getLeftView(Context c, ViewGroup parentView) {
		// The back button finishes the whole host activity.
		View view = TitleBarUtils.getLeftBackView(getActivity());
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().finish();
			}
		});
		return view;
	}

	@Override
	public View getMiddleView(Context c, ViewGroup parentView) {
		TextView title = TitleBarUtils.getTitleView(getActivity());
		// Title text reads "publish listing".
		title.setText("发布房源");
		return title;
	}

	@Override
	public View getRightView(Context c, ViewGroup parentView) {
		return null;
	}

	@Override
	public void postTitleBar(ViewGroup titleBar) {

	}

	@Override
	public void onRefresh() {
		mPage = 0;
		getMyPublish();
	}

	@Override
	public void onMore() {
		// Moves to the next page; the reply is appended because mPage is no longer 0.
		mPage ++;
		getMyPublish();
  }
}
