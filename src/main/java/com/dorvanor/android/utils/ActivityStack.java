package com.dorvanor.android.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Live activities in creation order; the base activities push themselves in onCreate and pop
 * themselves in onDestroy. Used from the UI thread.
 */
public class ActivityStack {

	/**
	 * Plain list with no lock; keeping every call on the UI thread keeps it consistent.
	 */
	private final List<Activity> mActivities = new ArrayList<Activity>();

	private static class ActivityStackHolder {
		private static final ActivityStack INSTANCE = new ActivityStack();
	}

	private ActivityStack() {
	}

	public static ActivityStack getInstance() {
		return ActivityStackHolder.INSTANCE;
	}

	public void pushActivity(Activity activity) {
		// No duplicate check: pushing the same activity twice lists it twice.
		mActivities.add(activity);
	}

	public void popActivity(Activity activity) {
		// Removes by identity; an activity that is not in the list is ignored.
		mActivities.remove(activity);
	}

	/**
	 * The most recently created live activity, or null when there is none.
	 */
	public Activity getTopActivity() {
		if (mActivities.isEmpty()) {
			return null;
		}
		// The last pushed is the top.
		return mActivities.get(mActivities.size() - 1);
	}

	public void finishAllActivity() {
		finishAllActivityExcept(null);
	}

	/**
	 * Finishes every tracked activity whose class is not the given one (null keeps none). The
	 * activities leave the stack when their onDestroy pops them.
	 */
	public void finishAllActivityExcept(Class<?> keep) {
		// A copy, because finishing may pop activities from the list while it is walked.
		List<Activity> activities = new ArrayList<Activity>(mActivities);
		for (Activity activity : activities) {
			// Exact class match: a subclass of keep is still finished.
			if (keep == null || activity.getClass() != keep) {
				// Activities already finishing are skipped, so finish is not called twice.
				if (!activity.isFinishing()) {
					activity.finish();
				}
			}
		}
	}
}
