/*
 * Stand-in for the WeChat open SDK factory (com.tencent.mm.sdk.openapi.WXAPIFactory), which cannot
 * be had. The WeChat client is not on this device, so the handle it returns always reports that
 * the app is not installed.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean isWXAppInstalled() {
                // WeChat is not installed on this device.
                return false;
            }
        };
    }
}
