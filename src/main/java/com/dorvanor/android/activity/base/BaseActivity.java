package com.dorvanor.android.activity.base;

import android.app.Activity;
import android.os.Bundle;

import com.dorvanor.android.utils.ActivityStack;

/**
 * Base of the plain activities: keeps the activity in {@link ActivityStack} while it lives.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().pushActivity(this);
	}

	@Override
	protected void onDestroy() {
		// Popped before super.onDestroy, mirroring the push made after super.onCreate.
		ActivityStack.getInstance().popActivity(this);
		super.onDestroy();
	}
}
