/*
 * Stand-in for the Weibo share SDK factory (com.sina.weibo.sdk.api.share.WeiboShareSDK), which
 * cannot be had. The Weibo client is not on this device, so the handle it returns always reports
 * that the app is not installed.
 */
package com.sina.weibo.sdk.api.share;

import android.content.Context;

public class WeiboShareSDK {

    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean isWeiboAppInstalled() {
                // Weibo is not installed on this device.
                return false;
            }
        };
    }
}
