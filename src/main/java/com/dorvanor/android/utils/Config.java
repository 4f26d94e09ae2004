/*
 * Image fetch settings: three worker threads and a timeout of 30 * 1000.
 */
package com.dorvanor.android.utils;

public class Config {
	public static final int IMG_THREAD_NUM = 3;

	public static final int HTTP_GET_IMG_TIMEOUT = 30 * 1000;

}
