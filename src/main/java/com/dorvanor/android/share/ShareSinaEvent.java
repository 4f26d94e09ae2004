package com.dorvanor.android.share;

import com.sina.weibo.sdk.api.share.BaseResponse;

/**
 * EventBus event carrying the Weibo client's answer to a share back to ShareActivity; operate
 * code 1 means baseResp holds a Weibo share response.
 */
public class ShareSinaEvent {

    /**
     * 1 when baseResp holds a Weibo share response; check it before reading baseResp.
     */
    public int mOperate;
    public BaseResponse baseResp;
}
