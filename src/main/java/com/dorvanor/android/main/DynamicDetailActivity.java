/*
 * Opens a post's detail screen: show wraps DynamicDetailFragment and the caller's bundle in a
 * WrapIntent aimed at this activity.
 */
package com.dorvanor.android.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorvanor.android.activity.TerminalActivity;

public class DynamicDetailActivity extends TerminalActivity {

	public static void show(Context context, Bundle bundle) {
		WrapIntent intent = new WrapIntent(context,
				DynamicDetailFragment.class, bundle, DynamicDetailActivity.class);
		intent.show();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}
}
