/*
 * Stand-in for the Weibo share SDK API handle (com.sina.weibo.sdk.api.share.IWeiboShareAPI), which
 * cannot be had. Only the member the app calls (share/ShareActivity) exists.
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboShareAPI {

    /** Whether the Weibo client is installed on this device. */
    boolean isWeiboAppInstalled();
}
