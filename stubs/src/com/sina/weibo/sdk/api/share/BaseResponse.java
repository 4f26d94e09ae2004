/*
 * Stand-in for the Weibo share SDK response (com.sina.weibo.sdk.api.share.BaseResponse), which
 * cannot be had. Only the fields the app reads (share/ShareActivity.onResponse) exist: errCode
 * (0 ok, 1 cancelled, 2 failed) and errMsg.
 */
package com.sina.weibo.sdk.api.share;

public class BaseResponse {

    public int errCode;
    public String errMsg;
}
