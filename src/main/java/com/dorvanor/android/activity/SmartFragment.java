/*
 * Fragment base that registers itself as its host BaseFragmentActivity's back-press and key-down
 * listener on attach, and clears those slots on detach. Both default handlers return false,
 * leaving the event unhandled unless a subclass overrides them.
 */
package com.dorvanor.android.activity;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.dorvanor.android.activity.base.BaseFragmentActivity;

public class SmartFragment extends Fragment implements BaseFragmentActivity.IOnBackPressedListener,
		BaseFragmentActivity.IOnKeyDownListener {

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Each attach overwrites the activity's single listener slot, so the most recently
		// attached fragment receives the events.
		if (activity instanceof BaseFragmentActivity) {
			((BaseFragmentActivity) activity).setOnBackPressedListener(this);
			((BaseFragmentActivity) activity).setOnKeyDownListener(this);
		}
	}

	@Override
	public void onDetach() {
		FragmentActivity activity = getActivity();
		if (activity instanceof BaseFragmentActivity) {
			// Clears a slot only if this fragment still owns it, so another fragment's later
			// registration is not wiped out.
			if (this == ((BaseFragmentActivity) activity).getOnBackPressedListener()) {
				((BaseFragmentActivity) activity).setOnBackPressedListener(null);
			}
			if (this == ((BaseFragmentActivity) activity).getOnKeyDownListener()) {
				((BaseFragmentActivity) activity).setOnKeyDownListener(null);
			}
		}
		super.onDetach();
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}
