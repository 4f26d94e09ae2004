package com.dorvanor.android.utils;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Access to the notifications this app has posted.
 */
public class NotificationHelper {

	private final NotificationManager mNotificationManager;

	public NotificationHelper(Context context) {
		// The application context is kept, so the helper holds no activity.
		mNotificationManager = (NotificationManager) context.getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Removes every notification of the app, e.g. on logout.
	 */
	public void cancelAll() {
		// Affects only notifications posted by this app.
		mNotificationManager.cancelAll();
	}
}
