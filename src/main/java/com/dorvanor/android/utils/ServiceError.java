/*
 * Interprets the status object carried by server responses, which holds a code and a msg.
 * getErrorCode and getErrorMsg read those values with fallbacks, noError turns the code into a
 * success flag and gives feedback on failure, and isNetworkError tells whether the code is one of
 * two network error codes.
 */
package com.dorvanor.android.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.dorvanor.android.R;
import com.dorvanor.android.json.JsonObject;

public class ServiceError {
	public static String STATUS_NAME = "status";
	public static String CODE_NAME = "code";
	public static String MSG_NAME = "msg";
	private static Context lastContext;
	/**
	 * Returns ErrorCode.UNKNOWN when the response, its status or the code is missing, or when
	 * reading the code throws.
	 */
	public static int getErrorCode( JsonObject rsp)
	{
		if ( rsp != null)
		{
			if ( rsp.containsKey(STATUS_NAME))
			{
				JsonObject status = rsp.getJsonObject("status");
				if ( status != null && status.containsKey(CODE_NAME))
				{
					try {
						return (int) status.getNum(CODE_NAME);
					}catch( Exception e){
						e.printStackTrace();
					}
				}
			}
		}
		return ErrorCode.UNKNOWN;
	}
	/**
	 * Falls back to a fixed unknown-error message in the same missing or failing cases as
	 * getErrorCode.
	 */
	public static String getErrorMsg( JsonObject rsp)
	{
		if ( rsp != null )
		{
			if (rsp.containsKey(STATUS_NAME)) {
				JsonObject status = rsp.getJsonObject("status");
				if (status != null && status.containsKey(MSG_NAME)) {
					try {
						return status.getString(MSG_NAME);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return "未知异常";
	}
	public static boolean noError( JsonObject rsp)
	{
		return noError( rsp, true);
	}
	public static boolean noError( JsonObject rsp, boolean isShowToast)
	{
		if (rsp != null && rsp.containsKey(STATUS_NAME) )
		{
			// While the app is in the background failures stay silent, whatever the caller asked
			// for.
			if(AppInfo.isAppInBackground()){
				isShowToast = false;
			}
			int errorCode = 0;
	        JsonObject status = rsp.getJsonObject(STATUS_NAME);
	        if(status.containsKey(CODE_NAME)){
				try {
					// A code that cannot be read as a number is retried as a string, so "0" still
					// counts as success.
					errorCode = (int) status.getNum(CODE_NAME);	
				} catch( Exception e) {
					final String code = status.getString(CODE_NAME);
					if(TextUtils.isDigitsOnly(code)){
						errorCode = Integer.parseInt(code);
					}
				}
				String msg = status.getString(MSG_NAME);
				switch( errorCode)
				{
				case 0:
					return true;
				// This code goes to showRelogin with the top activity instead of a toast; 260215
				// below fails with no feedback.
				case 110016:
					showRelogin(ActivityStack.getInstance().getTopActivity(), msg);
					return false;
				case 260215:
					return false;
				default:
					Methods.showToast(msg,false,isShowToast);
					return false;
				}
			}
			// A status without a code counts as success
			return true;
		}else{
			// A null response, or one without status, is reported with the network_null_response
			// text.
			Methods.showToast(AppInfo.getAppContext().getResources().
					getString(R.string.network_null_response),false,isShowToast);
		}
		return false;
	}

	private static boolean isDialogShowing = false;
	public synchronized static void showRelogin( final Activity context,String msg) {
		
	}


	/**
	 * 是否是异常错误信息
	 */
	public static boolean isNetworkError(JsonObject rsp) {
		int errorCode = 0;
		if (rsp != null && rsp.containsKey(STATUS_NAME)) {
			JsonObject status = rsp.getJsonObject(STATUS_NAME);
			if (status.containsKey(CODE_NAME)) {
				try {
					errorCode = (int) status.getNum(CODE_NAME);
				} catch (Exception e) {
					final String code = status.getString(CODE_NAME);
					if (TextUtils.isDigitsOnly(code)) {
						errorCode = Integer.parseInt(code);
					} else {
						// A non-numeric code becomes UNKNOWN, which is not a network code, so the
						// result is false.
						errorCode = ErrorCode.UNKNOWN;
					}
				}
				switch (errorCode) {
					case ErrorCode.NETWORK_ERROR:
					case ErrorCode.NETWORK_UNAVAIABLE:
						return true;
				}
			}
		}
		return false;
	}
}
