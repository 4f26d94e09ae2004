package com.dorvanor.android.utils;

/**
 * Holder for shared enums; it has no state.
 */
public class Variables {

	/**
	 * The platform a share goes to.
	 */
	public enum AccessTokenType {
		WEIXIN, RENREN, SINA
	}
}
