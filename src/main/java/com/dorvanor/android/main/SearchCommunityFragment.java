/*
 * Shows community search results in a pull-to-refresh list, loading them one page at a time from
 * ServiceProvider.queryCommunity. A caller starts a search with search(keyWord, tags, true). The
 * list's pull-down then calls onRefresh, which repeats that search from page 0, and onMore, which
 * asks for the next page with the stored keyword and tags. Each reply either replaces or extends
 * mCommunityList, and updateUI passes the change to the inner adapter on the UI handler. The
 * adapter keeps its own copy of the list and draws each item as an avatar, a name and a
 * description.
 */
package com.dorvanor.android.main;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.dorvanor.android.R;
import com.dorvanor.android.img.recycling.LoadOptions;
import com.dorvanor.android.img.recycling.view.RoundedImageView;
import com.dorvanor.android.json.JsonArray;
import com.dorvanor.android.json.JsonObject;
import com.dorvanor.android.json.JsonValue;
import com.dorvanor.android.main.data.CommunityItem;
import com.dorvanor.android.net.INetRequest;
import com.dorvanor.android.net.INetResponse;
import com.dorvanor.android.service.ServiceProvider;
import com.dorvanor.android.utils.AppInfo;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.ServiceError;
import com.dorvanor.android.view.pulltorefresh.TTPullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class SearchCommunityFragment extends Fragment implements TTPullToRefreshListView.OnPullDownListener{

	/**
	 * Zero-based page sent with each query. A new search resets it, onMore raises it, and it is
	 * lowered again when that request fails.
	 */
	private int mPage = 0;
	private final int PAGE_SIZE = 10;
	@InjectView(R.id.listview)
	TTPullToRefreshListView mListView;
	private SearchCommunityResultAdapter mAdapter;
	private boolean mHasMore = false;
	private List<CommunityItem> mCommunityList = new ArrayList<CommunityItem>() ;
	private Dialog dialog;
	/**
	 * Kept from the last search call so onRefresh and onMore can repeat it; it is null until
	 * search has been called once.
	 */
	private String mKeyWord;
	private String mTags;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list_view, container, false);
		ButterKnife.inject(this, rootView);
		mAdapter = new SearchCommunityResultAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		mListView.setOnPullDownListener(this);  
		mListView.getRefreshableView().setDrawingCacheEnabled(false);
		mListView.getRefreshableView().setFadingEdgeLength(0);
		mListView.getRefreshableView().setHeaderDividersEnabled(false);
		mListView.getRefreshableView().setFooterDividersEnabled(false);
		mListView.getRefreshableView().setDivider(null);
		dialog = Methods.createLoadingDialog(getActivity(), "");
		return rootView;
	}

	/**
	 * When reSearch is false, mPage must already point at the wanted page, as onMore arranges.
	 * Example: with 10 items shown and mPage at 1, a reply of 4 items gives a list of 14, the old
	 * 10 first and then the new ones.
	 */
	public void search(String keyWord,String tags,boolean reSearch) {
		if(reSearch){
			mPage = 0;
		}
		mKeyWord = keyWord;
		mTags = tags;
		ServiceProvider.queryCommunity(mPage, keyWord, tags, new INetResponse() {
			
			@Override
			public void response(INetRequest req, JsonValue obj) {
				if(obj instanceof JsonObject){
					JsonObject map = (JsonObject) obj;
					if(ServiceError.noError(map)){
						JsonObject data = map.getJsonObject("data");
						if(data!=null){
							JsonArray realData = data.getJsonArray("data");
							// A new search shows its reply even when empty; an empty or missing
							// page from onMore leaves the shown list unchanged.
							if(realData!=null&&(realData.size()>0||reSearch)){
								// A new search replaces the list; a page loaded by onMore is added
								// after the earlier ones.
								List<CommunityItem> items = CommunityItem.getCommunityFromJsonArray(realData);
								if(!reSearch){
									items.addAll(0, mCommunityList);
								}
								mCommunityList = items;
								updateUI();
							}
						}
					}else if(!reSearch&&mPage>0){
						// A failed onMore steps the page back, so the next one asks for it again.
						mPage--;
					}
				}
				// Posted whatever the reply was, including a non-object or error reply, so the
				// pull indicator is stopped after every reply. The null check covers a reply that
				// arrives after onDestroyView, when ButterKnife.reset has cleared mListView.
				AppInfo.getUIHandler().post(new Runnable() {
					@Override
					public void run() {
						if(mListView==null) return;
						mListView.onRefreshComplete();
					}
				});
			}
		});
	}
	
	/**
	 * Posts the adapter update to the UI handler instead of running it in the reply callback.
	 * setData copies the list, so what is shown changes only at the next call.
	 */
	public void updateUI() {
		AppInfo.getUIHandler().post(new Runnable() {

			@Override
			public void run() {
				mAdapter.setData(mCommunityList);
			}
		});
	}

	@Override
	public void onRefresh() {
		search(mKeyWord, mTags, true);
	}
	@Override
	public void onMore() {
		// The counter goes up before the request; it is rolled back if the request fails, not if it
		// returns nothing.
		mPage++;
		search(mKeyWord, mTags, false);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ButterKnife.reset(this);
	}

	/**
	 * Backs the list view with a private copy of the community items. Item ids are just positions,
	 * so they change when a new search replaces the list.
	 */
	class SearchCommunityResultAdapter extends BaseAdapter{

		private List<CommunityItem> communityList;
		private LoadOptions mLoadOptions;
		private Context mContext;
		private LoadOptions headOptions;

		public SearchCommunityResultAdapter(Context context) {
			communityList = new ArrayList<CommunityItem>();
			mContext = context;
			mLoadOptions = LoadOptions.defaultOption();
			mLoadOptions.stubImage = R.drawable.default_head_img;
			mLoadOptions.imageOnFail = R.drawable.default_head_img;
		}

		public void setData(List<CommunityItem> data)
		{
			communityList.clear();
			communityList.addAll(data);
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return communityList.size();
		}

		@Override
		public Object getItem(int position) {
			return communityList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView==null){
				// New rows are inflated without a parent and get a ViewHolder in their tag.
				// Recycled rows reuse that holder, so the ButterKnife lookups run once per row
				// view.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.feed_detail_reply_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			CommunityItem item = (CommunityItem) getItem(position);
			
			holder.head.loadImage(item.poster, mLoadOptions, null);
			holder.name.setText(item.name);
			holder.reply.setText(item.description);
			// The praise icon of this row layout is hidden for search results.
			holder.praise.setVisibility(View.GONE);
			return convertView;
		}


		class ViewHolder{
			@InjectView(R.id.head)
			RoundedImageView head;
			@InjectView(R.id.name)
			TextView name;
			@InjectView(R.id.reply)
			TextView reply;
			@InjectView(R.id.praise)
			ImageView praise;

			ViewHolder(View view){
				ButterKnife.inject(this, view);
			}
		}
	}
}
