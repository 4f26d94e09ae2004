/*
 * Returns false only for the listed failure codes, so any other value, including zero or
 * negatives, counts as success.
 */
package com.dorvanor.android.utils;

public class BaiduLbsUtils {
	public static boolean isLocateSuccess(int errorCode) {
		// Baidu LBS failure codes: 62, 63, 162-167, 501-700
		if (errorCode == 62 || errorCode == 63
				|| (errorCode >= 162 && errorCode <= 167)
				|| (errorCode >= 501 && errorCode <= 700)) {
			return false;
		}

		return true;
	}
}
