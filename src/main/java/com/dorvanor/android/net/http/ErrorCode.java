/*
 * Integer status codes placed under ServiceError.CODE_NAME in status objects. Zero means success,
 * negative values mark client-side network failures, and positive values mark token, ticket and
 * wallet errors.
 */
package com.dorvanor.android.net.http;

public class ErrorCode {
	/**
	 * 成功 
	 */
	public static final int SUCCESS = 0;
	/**
	 * 未知错误码  
	 */
	public static final int UNKNOWN = -1;
	/**
	 * 网络错误码 
	 */
	public static final int NETWORK_ERROR = -99;
	/**
	 * 网络不可用错误码
	 */
	public static final int NETWORK_UNAVAIABLE = -98;
	
	/**
	 * TT token错误码 
	 */
	public static final int TT_TOKEN_ERROR = 110003;
	/**
	 * qq token错误码 
	 */
	public static final int QQ_TOKEN_ERROR = 510004;
	/**
	 * weixin token错误码 
	 */
	public static final int WEIXIN_TOKEN_ERROR = 510003;
	/**
	 * 钱包冻结错误码 
	 */
	public static final int WALLET_FROZEN = 260215;
	/**
	 * ticket错误码
	 */
	public static final int TICKET_ERROR = 110016;
	
	
	
}
