package com.dorvanor.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

/**
 * Process-wide facts filled once by initApp: the application context, the debug flag, the screen
 * size and a handler on the main thread.
 */
public class AppInfo {

	/**
	 * Sent as the push registration id when not empty. Device ids are not read, so it stays empty.
	 */
	public static String IMEI = "";

	/**
	 * Screen size as seen in portrait: the width is the shorter edge, the height the longer one.
	 */
	public static int screenWidthForPortrait;

	/**
	 * Example: a 1080 by 1920 screen gives width 1080 and height 1920, whichever way the device is
	 * held at start.
	 */
	public static int screenHeightForPortrait;

	/**
	 * Screen pixel count, width times height.
	 */
	public static int screenResolution;

	private static Context sAppContext;

	private static boolean sDebug;

	private static Handler sUIHandler;

	/**
	 * Activities between onStart and onStop; 0 means none is visible.
	 */
	private static int sStartedActivityCount = 0;

	/**
	 * Must run first in Application.onCreate: other classes read the context in static
	 * initializers.
	 */
	public static void initApp(Application app, Boolean debug) {
		sAppContext = app.getApplicationContext();
		// A null debug flag counts as false.
		sDebug = debug != null && debug.booleanValue();
		sUIHandler = new Handler(Looper.getMainLooper());
		// Starts at zero because no activity has started when the application is created.
		sStartedActivityCount = 0;

		DisplayMetrics dm = app.getResources().getDisplayMetrics();
		// Min and max make the values independent of the orientation at start-up.
		screenWidthForPortrait = Math.min(dm.widthPixels, dm.heightPixels);
		screenHeightForPortrait = Math.max(dm.widthPixels, dm.heightPixels);
		// Example: 1080 × 1920 gives 2073600.
		screenResolution = dm.widthPixels * dm.heightPixels;

		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
				// Lifecycle callbacks run on the main thread, so the counter needs no lock.
				sStartedActivityCount++;
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
				sStartedActivityCount--;
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	/**
	 * Null until initApp has run.
	 */
	public static Context getAppContext() {
		return sAppContext;
	}

	/**
	 * Handler bound to the main looper: posted work runs on the UI thread.
	 */
	public static Handler getUIHandler() {
		return sUIHandler;
	}

	public static boolean isDebuging() {
		return sDebug;
	}

	/**
	 * True while no activity of the app is visible. Counted with start/stop, so switching from one
	 * activity to the next never reads as background.
	 */
	public static boolean isAppInBackground() {
		// Uses <= rather than ==, so a count that drops below zero still reads as background.
		return sStartedActivityCount <= 0;
	}
}
