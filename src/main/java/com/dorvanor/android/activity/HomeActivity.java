/*
 * Older, deprecated home screen: a ViewPager with three pages, MainFragment twice and then
 * MineFragment, driven by a SectionTabs strip. The static openHomeActivity and
 * getHomeActivityIntent helpers build the intent and nest the requested tab index in a Bundle
 * under ARG_ACTIVITY_ARGS. applyArgs reads that index in both onCreate and onNewIntent and
 * switches the pager. Opening the screen also finishes every other activity ActivityStack tracks.
 */
package com.dorvanor.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.base.BaseFragmentActivity;
import com.dorvanor.android.fragment.FragmentTabAdapter;
import com.dorvanor.android.fragment.SectionTabs;
import com.dorvanor.android.main.MainFragment;
import com.dorvanor.android.mine.MineFragment;
import com.dorvanor.android.utils.ActivityStack;
import com.dorvanor.android.utils.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * @deprecated 应用首页
 * 
 */
@Deprecated
public class HomeActivity extends BaseFragmentActivity {

	// -------:Field:-------
	private FragmentTabAdapter mFragmentAdapter;

	/**
	 * ARG_SELECT_TAB is a key inside the nested activity-args Bundle, not a top-level intent
	 * extra.
	 */
	private static final String ARG_SELECT_TAB = "arg_select_tab";
	private static final String ARG_ACTIVITY_ARGS = "arg_activity_args";
	private static final String ARG_SUBFRAGMENT_ARGS = "arg_subfragment_args";
	private static final String FRAGMENT_TAG = "mainactivity_fragment_tag";

	private ViewPager mPager;
	private SectionTabs mTabs;

	/**
	 * 页面Tab表，顺序依照{@link HOME_TAB}定义
	 *
	 */
	public interface HOME_TAB {
		final int HOME = 0;
		final int COURSE = 1;
		final int MINE = 2;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initViews();
		applyArgs(getIntent());
	}

	private void initViews() {
		mTabs = (SectionTabs) findViewById(R.id.tabs);
		mPager = (ViewPager) findViewById(R.id.pager);
		// HOME_TAB.MINE + 1 = 3, so all three pages stay created while the user switches between
		// them.
		mPager.setOffscreenPageLimit(HOME_TAB.MINE + 1);
		List<Fragment> fragments = new ArrayList<>(3);

		fragments.add(new MainFragment());
		fragments.add(new MainFragment());
		fragments.add(new MineFragment());

		mFragmentAdapter = new FragmentTabAdapter(getSupportFragmentManager(),
				fragments);
		mPager.setAdapter(mFragmentAdapter);
		mTabs.setViewPager(mPager);	

		mTabs.setHostActivity(this);
	}

	public void doSelectLogic(int index) {
	}

	private void applyArgs(Intent intent) {
		if (intent != null) {
			int target = -1;
			Bundle args = intent.getBundleExtra(ARG_ACTIVITY_ARGS);
			if (args != null) {
				target = args.getInt(ARG_SELECT_TAB, -1);
			}
			// A missing bundle or key leaves -1, which keeps the current page.
			if (target >= 0) {
				selectTab(target);
			}
		}
	}

	private void selectTab(int tabIndex) {
		mPager.setCurrentItem(tabIndex, false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		applyArgs(intent);
	}

	@Override
	public void onBackPressed() {
		// moveTaskToBack(false) moves the task only when this is its root activity; otherwise back
		// behaves normally. When the task did move, the pager returns to the first tab 500 ms
		// later, so the app reopens on home.
		boolean moved = moveTaskToBack(false);
		if (moved == false) {
			super.onBackPressed();
		} else {
			AppInfo.getUIHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					selectTab(0);
				}
			}, 500L);
		}
	}

	public static void openHomeActivity(Context context) {
		openHomeActivity(context, null, null);
	}

	/**
	 * 打开HomeActivity 可指定打开时所在的Fragment 和传递给Fragment 的参数
	 */
	public static void openHomeActivity(Context context, int targetTab,
			Bundle fragmentArgs) {
		Bundle activityArgs = new Bundle();
		activityArgs.putInt(ARG_SELECT_TAB, targetTab);
		openHomeActivity(context, activityArgs, fragmentArgs);
	}

	public static void openHomeActivity(Context context, Bundle activityArgs,
			Bundle subfragmentArgs) {
		Intent intent = getHomeActivityIntent(context, activityArgs,
				subfragmentArgs);
		context.startActivity(intent);
		// After starting HomeActivity, every other tracked activity is finished.
		ActivityStack.getInstance().finishAllActivityExcept(HomeActivity.class);
	}

	public static Intent getHomeActivityIntent(Context context, int targetTab,
			Bundle fragmentArgs) {
		Bundle activityArgs = new Bundle();
		activityArgs.putInt(ARG_SELECT_TAB, targetTab);
		return getHomeActivityIntent(context, activityArgs, fragmentArgs);
	}

	public static Intent getHomeActivityIntent(Context context,
			Bundle activityArgs, Bundle subfragmentArgs) {
		Intent intent = new Intent(context, HomeActivity.class);
		if (activityArgs != null) {
			intent.putExtra(ARG_ACTIVITY_ARGS, activityArgs);
		}
		if (subfragmentArgs != null) {
			intent.putExtra(ARG_SUBFRAGMENT_ARGS, subfragmentArgs);
		}
		// A non-activity context has no task to join, so NEW_TASK is needed there; from an
		// activity, CLEAR_TOP removes activities above an existing HomeActivity.
		if (context instanceof Activity) {
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}
}
