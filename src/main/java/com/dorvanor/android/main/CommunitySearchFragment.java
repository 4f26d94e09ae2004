/*
 * Hosts a two-page pager for person and community search under a shared search box. The starting
 * tab comes from the "type" argument and is handed to the tabs, and doSelectLogic records later
 * tab changes in selectIndex. Typing toggles the right button between cancel and search text and
 * shows or hides the clear icon. Tapping that button finishes the activity when the box is blank,
 * or passes the text to the page that the tabs report as selected.
 */
package com.dorvanor.android.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.base.BaseFragmentActivity;
import com.dorvanor.android.fragment.FragmentTabAdapter;
import com.dorvanor.android.fragment.UnderLineIndicator;
import com.dorvanor.android.view.SearchEditText;

import java.util.ArrayList;
import java.util.List;

public class CommunitySearchFragment extends Fragment implements BaseFragmentActivity.IOnBackPressedListener{

	@InjectView(R.id.search_person) RelativeLayout searchPerson;
	@InjectView(R.id.search_community) RelativeLayout searchCommunity;
	@InjectView(R.id.tabs) CommunitySearchSectionTabs tabs;
	@InjectView(R.id.indicator) UnderLineIndicator indicator;
	@InjectView(R.id.pager) ViewPager pager;// 切换view

	@InjectView(R.id.left_view) SearchEditText leftView;
	@InjectView(R.id.right_view) TextView rightView;// 取消or搜索
	@InjectView(R.id.left) ImageView left;
	
	// fragment
	private SearchPersonFragment searchPersonFragment;
	private SearchCommunityFragment searchCommunityFragment;
	/**
	 * 0 is the person page and 1 the community page, matching the order of the fragment list in
	 * initViewPage.
	 */
	private int selectIndex; // 0，1
	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//获取参数
		Bundle bundle = getArguments();
		if(bundle != null){
			// Bundle.getInt returns 0 when the key is missing, so the person tab is the fallback.
			selectIndex = bundle.getInt("type");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.v("asmlogFragment",toString() + " onCreateView");
		View rootView = inflater.inflate(R.layout.fragment_community_search, container, false);
		ButterKnife.inject(this, rootView);
		initViewPage();
		leftView.requestFocus();
		// Opens the keyboard with the screen and resizes the layout so the pager stays above it.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		initSearchEvent();// 搜索方法
		
		// onBackPressed returns false, so the activity still handles back normally.
		if (getActivity() instanceof BaseFragmentActivity){
			((BaseFragmentActivity) getActivity()).setOnBackPressedListener(this);
		}
		return rootView;
	}
	
	// 搜索编辑框监听
	private void initSearchEvent() {
		leftView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The trimmed text is tested here, so spaces alone count as empty and keep the
				// cancel label.
				if (leftView.getText().toString().trim().equals("")) {
					leftView.removeIcon();
					rightView.setText(getResources().getString(R.string.cancel));
				} else {
					leftView.showIcon();
					rightView.setText("搜索");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (leftView.getText().toString().trim().equals("")) {
					leftView.removeIcon();
					rightView.setText(getResources().getString(R.string.cancel));
				}
			}

			@Override
			public void afterTextChanged(Editable s) {// 去掉末尾的回车
				// This check uses the untrimmed text, so it only catches a fully cleared box.
				if (leftView.getText().toString().equals("")) {
					leftView.removeIcon();
					rightView
							.setText(getResources().getString(R.string.cancel));
				}
				// Example: "abc\n" becomes "abc". Deleting fires the watcher again, but the second
				// pass finds no trailing newline and stops.
				if (s.length() > 0) {
					final int pos = s.length() - 1;
					if (s.charAt(pos) == '\n') {
						s.delete(pos, pos + 1);
					}
				}

			}
		});
	}
	
	private void initViewPage() {
		searchPersonFragment = new SearchPersonFragment();
		searchCommunityFragment = new SearchCommunityFragment();
		List<Fragment> fragments = new ArrayList<Fragment>(2);
		fragments.add(searchPersonFragment);
		fragments.add(searchCommunityFragment);
		FragmentTabAdapter mFragmentAdapter = new FragmentTabAdapter(
				getFragmentManager(), fragments);
		pager.setAdapter(mFragmentAdapter);
		// A limit of 2 keeps both pages alive, so switching tabs does not recreate either search
		// fragment.
		pager.setOffscreenPageLimit(2);

		tabs.setViewPager(pager);
		tabs.setSelectIndex(selectIndex);
		tabs.setParentFragment(this);
	}
	
	/**
	 * 选择的tab逻辑处理
	 * 
	 * @param index
	 */
	public void doSelectLogic(int index){
		selectIndex = index;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
	

	@OnClick(R.id.left)
	void clickBack() {
		getActivity().finish();
	}

	@OnClick(R.id.right_view)
	void clickSearch() {
		// Uses the same trimmed-empty rule as the label, so the button finishes the activity
		// exactly when it reads cancel.
		if (TextUtils.isEmpty(leftView.getText().toString().trim())) {
			getActivity().finish();
		} else {
			// The selection is read from the tabs rather than selectIndex, and an index other than
			// 0 or 1 sends no search.
			if (tabs.getSelectIndex() == 0) {
				searchPersonFragment.search(leftView.getText().toString(), "", true);
			} else if (tabs.getSelectIndex() == 1) {
				searchCommunityFragment.search(leftView.getText().toString(), "", true);
			}
		}

	}
	
	public void onDestroyView() {
		super.onDestroyView();
		ButterKnife.reset(this);
	}
	
	

}
