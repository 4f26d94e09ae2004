/*
 * Base fragment that routes its host's back-press and key-down events to itself. On attach it
 * registers as both listeners on a BaseFragmentActivity host, and on detach it unregisters.
 * Subclasses override onBackPressed and onKeyDown, whose defaults return false.
 */
package com.dorvanor.android.activity.base;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

public class SmartFragment extends Fragment implements BaseFragmentActivity.IOnBackPressedListener,
		BaseFragmentActivity.IOnKeyDownListener {

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof BaseFragmentActivity) {
			((BaseFragmentActivity) activity).setOnBackPressedListener(this);
			((BaseFragmentActivity) activity).setOnKeyDownListener(this);
		}
	}

	@Override
	public void onDetach() {
		FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof BaseFragmentActivity) {
			// Each listener is cleared only if it is still this fragment, so a fragment that
			// attached later and replaced the registration keeps it.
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
