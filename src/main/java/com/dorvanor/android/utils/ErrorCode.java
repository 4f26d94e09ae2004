/*
 * Result codes: 200 marks success, and negative values mark unknown or network failures.
 */
package com.dorvanor.android.utils;

public class ErrorCode {

	public static final int UNKNOWN = -1;

	public static final int SUCCESS = 200;

	public static final int NETWORK_ERROR = -99;

	public static final int NETWORK_UNAVAIABLE = -98;

}
