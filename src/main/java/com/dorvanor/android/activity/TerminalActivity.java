/*
 * Opens any fragment full-screen: the static helpers put the fragment's class name and optional
 * argument Bundle into an intent aimed at this activity or at a given subclass. onCreate reads
 * both back and instantiates the fragment into content_frame. showFragment starts it directly, and
 * the showFragmentForResult overloads start it for a result from a fragment or from an activity.
 */
package com.dorvanor.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.base.BaseFragmentActivity;

/**
 * Host that shows one fragment, named in its intent; the fragment's arguments are the Bundle
 * given with it (null stays null).
 */
public class TerminalActivity extends BaseFragmentActivity {

	/**
	 * WrapIntent writes these keys and onCreate reads them, so the two must stay the same.
	 */
	private static final String EXTRA_FRAGMENT_CLASS = "extra_fragment_class";
	private static final String EXTRA_FRAGMENT_ARGS = "extra_fragment_args";

	/**
	 * Intent that opens a fragment in a TerminalActivity (or a subclass of it).
	 */
	public static class WrapIntent {
		private Context mContext;
		private Intent mIntent;

		public WrapIntent(Context context, Class<? extends Fragment> fragmentClass, Bundle args,
				Class<? extends Activity> activityClass) {
			mContext = context;
			mIntent = new Intent(context, activityClass);
			// Only the class name travels in the intent; onCreate rebuilds the fragment by
			// reflection through Fragment.instantiate.
			mIntent.putExtra(EXTRA_FRAGMENT_CLASS, fragmentClass.getName());
			if (args != null) {
				mIntent.putExtra(EXTRA_FRAGMENT_ARGS, args);
			}
			// Starting an activity from a non-Activity context, such as the application context,
			// needs FLAG_ACTIVITY_NEW_TASK.
			if (!(context instanceof Activity)) {
				mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		}

		public Intent getIntent() {
			return mIntent;
		}

		public void show() {
			mContext.startActivity(mIntent);
		}
	}

	public static WrapIntent newWrapIntent(Context context, Class<? extends Fragment> fragmentClass, Bundle args) {
		return new WrapIntent(context, fragmentClass, args, TerminalActivity.class);
	}

	public static void showFragment(Context context, Class<? extends Fragment> fragmentClass, Bundle args) {
		newWrapIntent(context, fragmentClass, args).show();
	}

	/**
	 * The result goes to the calling fragment's onActivityResult.
	 */
	public static void showFragmentForResult(Fragment fragment, Class<? extends Fragment> fragmentClass,
			Bundle args, int requestCode) {
		fragment.startActivityForResult(
				newWrapIntent(fragment.getActivity(), fragmentClass, args).getIntent(), requestCode);
	}

	public static void showFragmentForResult(Activity activity, Class<? extends Fragment> fragmentClass,
			Bundle args, int requestCode) {
		activity.startActivityForResult(newWrapIntent(activity, fragmentClass, args).getIntent(), requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wrapper);
		// On recreation the fragment manager restores the fragment it already holds, so adding it
		// again here would stack a duplicate.
		if (savedInstanceState == null) {
			Fragment fragment = Fragment.instantiate(this,
					getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS),
					getIntent().getBundleExtra(EXTRA_FRAGMENT_ARGS));
			getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
		}
	}
}
