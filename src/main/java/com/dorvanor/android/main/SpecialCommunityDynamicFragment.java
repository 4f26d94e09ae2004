/*
 * Shows the posts of one community in a pull-to-refresh list, reusing the list, reply and loading
 * logic of CommunityDynamicBaseFragment. onCreateView reads the community id and name from the
 * arguments, injects this layout's own views and hands them to the base class fields before wiring
 * the DynamicAdapter. The title bar offers a back button, the community name and an edit button
 * that opens PublishDynamicFragment for this community. A successful publish comes back to
 * onActivityResult, which reloads the posts.
 */
package com.dorvanor.android.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.TerminalActivity;
import com.dorvanor.android.main.data.CommunityItem;
import com.dorvanor.android.office.OfficeDetailFragment;
import com.dorvanor.android.titlebar.ITitleBar;
import com.dorvanor.android.titlebar.TitleBar;
import com.dorvanor.android.titlebar.TitleBarUtils;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.view.pulltorefresh.TTPullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SpecialCommunityDynamicFragment extends CommunityDynamicBaseFragment implements ITitleBar {

	public static final String ARGS_COMMUNITY_ID = "community_id";
	public static final String ARGS_COMMUNITY_NAME = "community_name";
	public static final int REQUEST_CODE_PUBLISH = 333;
	@InjectView(R.id.listview)
	TTPullToRefreshListView specialListView;
	@InjectView(R.id.reply_edit)
	EditText specialReplyEdit;
	@InjectView(R.id.reply_layout)
	RelativeLayout specialReplyLayout;
	@InjectView(R.id.header_text)
	TextView headerText;
	@InjectView(R.id.fragment_tb)
	TitleBar fragmentTb;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The id and name come only from the arguments and are used by the header, the title view,
		// clickHeader and the publish button.
		if(getArguments()!=null){
			communityId = getArguments().getInt(ARGS_COMMUNITY_ID);
			communityName = getArguments().getString(ARGS_COMMUNITY_NAME);
		}else{
			getActivity().finish();
		}
		View rootView = inflater.inflate(R.layout.fragment_special_community_dynamic, container, false);
		ButterKnife.inject(this, rootView);
		headerText.setText("来看看"+communityName+"的房源吧！");
		// The base class works through mCommentListView, replyEdit and replyLayout, so these must
		// be set from the injected views before the adapter and listeners are attached below.
		mCommentListView = specialListView;
		replyEdit = specialReplyEdit;
		replyLayout = specialReplyLayout; 
		fragmentTb.setTitleBarListener(this);
		inflater.inflate(R.layout.empty_footer, null);
		// 设置适配器
		mDynamicAdapter = new DynamicAdapter(getActivity(), this, getActivity(),DynamicAdapter.DYNAMIC_SPECIAL_TYPE);
		mCommentListView.setAdapter(mDynamicAdapter);
		mCommentListView.setOnPullDownListener(this);
		mCommentListView.getRefreshableView().setDrawingCacheEnabled(false);
		mCommentListView.getRefreshableView().setFadingEdgeLength(0);
		mCommentListView.getRefreshableView().setHeaderDividersEnabled(false);
		mCommentListView.getRefreshableView().setFooterDividersEnabled(false);
		mCommentListView.getRefreshableView().setDivider(null);
		dialog = Methods.createLoadingDialog(getActivity(), "");
		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK from the publish screen opened by getRightView triggers a reload; other
		// results are ignored.
		if(requestCode == REQUEST_CODE_PUBLISH && resultCode == Activity.RESULT_OK){
			getDynamics();
		}
	}
	@Override
	protected int getType() {
		return TYPE_SPECIAL_COMMUNITY;
	}

	@OnClick(R.id.header_text)
	void clickHeader(){
		Bundle bundle = new Bundle();
		// The community id is passed as office_id, so the header opens the same record in
		// OfficeDetailFragment.
		bundle.putInt("office_id", communityId);
		TerminalActivity.showFragment(getActivity(), OfficeDetailFragment.class, bundle);
	}

	@Override
	public void preTitleBar(ViewGroup titleBar) {}

	@Override
	public View getLeftView(Context c, ViewGroup parentView) {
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
		TextView titleView = TitleBarUtils.getTitleView(getActivity());
		titleView.setText(communityName);
		return titleView;
	}

	@Override
	public View getRightView(Context c, ViewGroup parentView) {
		ImageView imageView = TitleBarUtils.getRightImageView(c);
		imageView.setImageResource(R.drawable.edit_icon);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The publish screen gets a one-item list under community_list that holds just
				// this community's id and name.
				List<CommunityItem> items = new ArrayList<>();
				CommunityItem item = new CommunityItem();
				item.id = communityId;
				item.name = communityName;
				items.add(item);
				Bundle bundle = new Bundle();
				bundle.putSerializable("community_list" , (Serializable) items);
				TerminalActivity.showFragmentForResult(SpecialCommunityDynamicFragment.this,
						PublishDynamicFragment.class, bundle, REQUEST_CODE_PUBLISH);
			}
		});

		return imageView;
	}

	@Override
	public void postTitleBar(ViewGroup titleBar) {}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the fields injected by ButterKnife once the view is gone.
		ButterKnife.reset(this);
	}
}
