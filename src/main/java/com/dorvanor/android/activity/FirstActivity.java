/*
 * Routes app start without showing a screen of its own. onCreate runs checkGoingTo and then
 * finishes the activity. checkGoingTo opens the new-feature guide when SettingManager asks for it,
 * else the new home screen for a logged-in user, else the login and register chooser.
 */
package com.dorvanor.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.dorvanor.android.activity.base.BaseActivity;
import com.dorvanor.android.fragment.GuideFragment;
import com.dorvanor.android.login.FirstFragment;
import com.dorvanor.android.userinfo.UserInfo;
import com.dorvanor.android.utils.ActivityStack;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.SettingManager;

/**
 * 第一次进入ttzufang应用时所显示的页
 */
public class FirstActivity extends BaseActivity {

	public static int flag = 0;

	/**
	 * Starts this activity with CLEAR_TOP in a new task; below Honeycomb it also finishes every
	 * activity ActivityStack tracks.
	 */
	public static void openFirstActivity(Context context) {
		Intent intent = new Intent(context, FirstActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		if (!Methods.fitApiLevel(Build.VERSION_CODES.HONEYCOMB)) {
			ActivityStack.getInstance().finishAllActivity();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkGoingTo(this);

		if (SettingManager.getInstance().isFirstActivation() == false) {
			activationApp();
		}

		finish();
	}

	private void activationApp() {
	}

	public static void checkGoingTo(Context context) {
		if (SettingManager.getInstance().needShowNewfeatureGuide()) {
			// 需要显示新样式引导页
			GuideFragment.showGuideFragment(context);
		} else if (UserInfo.getInstance().isLogin()) {
			// 如果有登陆
			context.sendBroadcast(new Intent("finish_self"));
			// The finish_self broadcast goes out before the home screen is opened.
			NewHomeActivity.openHomeActivity(context);
		} else {
			// 显示登陆注册选择页
			TerminalActivity.showFragment(context, FirstFragment.class, null);
		}
	}
}
