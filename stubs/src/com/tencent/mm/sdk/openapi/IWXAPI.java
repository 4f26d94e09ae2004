/*
 * Stand-in for the WeChat open SDK API handle (com.tencent.mm.sdk.openapi.IWXAPI), which cannot be
 * had. Only the member the app calls (share/ShareActivity) exists.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    /** Whether the WeChat client is installed on this device. */
    boolean isWXAppInstalled();
}
