/*
 * Flags a call within 500 ms of the last accepted call; rejected calls leave that time unchanged.
 */
package com.dorvanor.android.utils;

import android.os.SystemClock;

public class ClickUtil {
	private static long lastClickTime;

	public static boolean isFastDoubleClick() {
		long time = SystemClock.elapsedRealtime();
		if (time - lastClickTime < 500) {
			return true;
		}
		lastClickTime = time;
		return false;
	}
}
