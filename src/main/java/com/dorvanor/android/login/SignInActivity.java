/*
 * Sign-in activity whose opener passes WrapIntent the SignInFragment class, no arguments and this
 * class, then calls show.
 */
package com.dorvanor.android.login;

import android.content.Context;

import com.dorvanor.android.activity.TerminalActivity;

/**
 * 登录页面，承载SignInFragment
 */
public class SignInActivity extends TerminalActivity {

	public static void openSignInActivity(Context context) {
		new WrapIntent(context, SignInFragment.class, null, SignInActivity.class).show();
	}
}
