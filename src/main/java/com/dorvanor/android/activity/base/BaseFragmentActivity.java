package com.dorvanor.android.activity.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.dorvanor.android.utils.ActivityStack;

/**
 * Base of the fragment hosts: keeps the activity in {@link ActivityStack} and lets one fragment
 * handle back presses and key presses first.
 */
public class BaseFragmentActivity extends FragmentActivity {

	public interface IOnBackPressedListener {
		/** Returns true when the back press was consumed. */
		boolean onBackPressed();
	}

	public interface IOnKeyDownListener {
		/** Returns true when the key press was consumed. */
		boolean onKeyDown(int keyCode, KeyEvent event);
	}

	private IOnBackPressedListener mOnBackPressedListener;
	private IOnKeyDownListener mOnKeyDownListener;

	/**
	 * Only one listener is held. Setting another replaces it, and null removes it.
	 */
	public void setOnBackPressedListener(IOnBackPressedListener listener) {
		mOnBackPressedListener = listener;
	}

	public IOnBackPressedListener getOnBackPressedListener() {
		return mOnBackPressedListener;
	}

	public void setOnKeyDownListener(IOnKeyDownListener listener) {
		mOnKeyDownListener = listener;
	}

	public IOnKeyDownListener getOnKeyDownListener() {
		return mOnKeyDownListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().pushActivity(this);
	}

	@Override
	protected void onDestroy() {
		// Mirrors the push in onCreate, so the stack drops the activity as it is destroyed.
		ActivityStack.getInstance().popActivity(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The listener sees the press first. The default back behaviour runs only when no listener
		// is set or it returns false.
		if (mOnBackPressedListener != null && mOnBackPressedListener.onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Same rule for keys: true from the listener consumes the event and skips the default
		// handling.
		if (mOnKeyDownListener != null && mOnKeyDownListener.onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
