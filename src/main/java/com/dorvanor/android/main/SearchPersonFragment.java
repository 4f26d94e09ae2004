/*
 * Shows person search results in a pull-to-refresh list, paged through
 * ServiceProvider.queryPerson. search(keyWord, tags, true) starts a new query at page 0 and stores
 * its keyword and tags; onRefresh repeats it and onMore fetches the next page with them. Replies
 * replace or extend mPersonList, which updateUI passes to the inner adapter on the UI handler. The
 * adapter draws each person as a head picture, a user name and a company line.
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
import com.dorvanor.android.main.data.PersonItem;
import com.dorvanor.android.net.INetRequest;
import com.dorvanor.android.net.INetResponse;
import com.dorvanor.android.service.ServiceProvider;
import com.dorvanor.android.utils.AppInfo;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.ServiceError;
import com.dorvanor.android.view.pulltorefresh.TTPullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class SearchPersonFragment extends Fragment implements TTPullToRefreshListView.OnPullDownListener{

	/**
	 * Page number sent to queryPerson, starting at 0. onMore raises it before the request, and the
	 * reply handler lowers it if the request fails.
	 */
	private int mPage = 0;
	private final int PAGE_SIZE = 10;
	@InjectView(R.id.listview)
	TTPullToRefreshListView mListView;
	private SearchPersonResultAdapter mAdapter;
	private boolean mHasMore = false;
	private List<PersonItem> mPersonList = new ArrayList<PersonItem>() ;
	private Dialog dialog;
	/**
	 * The last search terms, reused by onRefresh and onMore; both stay null if the pull-down fires
	 * before search has been called.
	 */
	private String mKeyWord;
	private String mTags;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list_view, container, false);
		ButterKnife.inject(this, rootView);
		mAdapter = new SearchPersonResultAdapter(getActivity());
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
	 * Uses mPage as it stands unless reSearch is set. Example: after one onMore the request asks
	 * for page 1. If it fails, mPage returns to 0; if it returns 5 people, they follow the 10
	 * already shown, giving 15.
	 */
	public void search(String keyWord , String tags ,boolean reSearch) {
		if(reSearch){
			mPage = 0;
		}
		mKeyWord = keyWord;
		mTags = tags;
		ServiceProvider.queryPerson(mPage,keyWord,tags,new INetResponse() {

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
								// A new search replaces the list; a page from onMore is added after it.
								List<PersonItem> items = PersonItem.getItemFromJsonArray(realData);
								if(!reSearch){
									items.addAll(0, mPersonList);
								}
								mPersonList = items;
								updateUI();
							}
						}
					}else if(!reSearch&&mPage>0){
						// A failed onMore steps the page back, so the next one asks for it again.
						mPage--;
					}
				}
				// The refresh indicator is stopped for every reply, also when the reply is not a
				// JsonObject or reports an error. mListView is null once onDestroyView has run
				// ButterKnife.reset, so a late reply skips it.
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
	 * The adapter is updated on the UI handler. Because setData copies the items, a later
	 * reassignment of mPersonList has no effect on screen until updateUI runs again.
	 */
	private void updateUI() {
		AppInfo.getUIHandler().post(new Runnable() {

			@Override
			public void run() {
				mAdapter.setData(mPersonList);
			}
		});
	}

	@Override
	public void onRefresh() {
		search(mKeyWord , mTags , true);
	}

	@Override
	public void onMore() {
		// Moved forward before the request; moved back if the request fails.
		mPage++;
		search(mKeyWord , mTags , false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ButterKnife.reset(this);
	}

	/**
	 * Holds its own copy of the person list, filled by setData, and uses row positions as item
	 * ids.
	 */
	class SearchPersonResultAdapter extends BaseAdapter{

		private List<PersonItem> personList; 
		private LoadOptions mLoadOptions;
		private Context mContext;
		private LoadOptions headOptions;

		public SearchPersonResultAdapter(Context context) {
			personList = new ArrayList<PersonItem>();
			mContext = context;
			mLoadOptions = LoadOptions.defaultOption();
			mLoadOptions.stubImage = R.drawable.default_head_img;
			mLoadOptions.imageOnFail = R.drawable.default_head_img;
		}

		public void setData(List<PersonItem> data)
		{
			personList.clear();
			personList.addAll(data);
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return personList.size();
		}

		@Override
		public Object getItem(int position) {
			return personList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView==null){
				// A row is inflated only when no recycled view is offered. Its ViewHolder is
				// stored as the tag so reused rows skip the view lookups.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.feed_detail_reply_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			PersonItem item = (PersonItem) getItem(position);

			// The head picture falls back to the default head image both while loading and on
			// failure, as set in the constructor.
			holder.head.loadImage(item.headPicture, mLoadOptions, null);
			holder.name.setText(item.userName);
			holder.reply.setText(item.company);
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
