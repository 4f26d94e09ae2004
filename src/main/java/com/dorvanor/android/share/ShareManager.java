package com.dorvanor.android.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.Variables;

/**
 * Sends a Share to the chosen client (WeChat, Weibo or Renren). When the client is not installed
 * the handler gets the matching "need to download" code: 6 WeChat, 5 Weibo, 4 Renren (see
 * ShareActivity's default handler); for Weibo WEIBO_NOT_INSTALL_ACTION is also broadcast so the
 * popup closes. An installed client is handed the text and link through ACTION_SEND; such a
 * client reports no result back, so the handler only hears of a failure (2) when it cannot be
 * started.
 */
public class ShareManager {

    /** Who a share goes to: everyone (WeChat moments, Weibo, Renren) or one contact (WeChat). */
    public enum ShareType {
        TO_ALL_FRIENDS, TO_CONTACT
    }

    private static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";
    private static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";

    private static final String WEIXIN_PACKAGE = "com.tencent.mm";
    private static final String WEIBO_PACKAGE = "com.sina.weibo";
    private static final String RENREN_PACKAGE = "com.meltavex.mobile.android";

    /** Result codes read by the share handlers. */
    static final int RESULT_SUCCESS = 1;
    static final int RESULT_FAIL = 2;
    static final int RESULT_CANCEL = 3;
    static final int RESULT_RENREN_NOT_INSTALLED = 4;
    static final int RESULT_WEIBO_NOT_INSTALLED = 5;
    static final int RESULT_WEIXIN_NOT_INSTALLED = 6;

    private ShareManager() {
    }

    /**
     * The holder class, and so the instance, is created on the first call; the JVM's class loading
     * makes this thread-safe.
     */
    public static ShareManager getInstance() {
        return ShareManagerHolder.INSTANCE;
    }

    public void shareMessageToClient(Activity activity, Share share, Handler handler) {
        // A target type other than these three sends nothing, and the handler is not told.
        if (share.targetType == Variables.AccessTokenType.WEIXIN) {
            // Checked first because a send intent bound to a missing package cannot start.
            if (!WXAPIFactory.createWXAPI(activity, WEIXIN_APP_ID).isWXAppInstalled()) {
                sendResult(handler, RESULT_WEIXIN_NOT_INSTALLED);
            } else {
                sendToClient(activity, WEIXIN_PACKAGE, share, handler);
            }
        } else if (share.targetType == Variables.AccessTokenType.SINA) {
            if (!WeiboShareSDK.createWeiboAPI(activity, WEIBO_APP_KEY).isWeiboAppInstalled()) {
                sendResult(handler, RESULT_WEIBO_NOT_INSTALLED);
                // ShareActivity stays open waiting for Weibo; this tells it to close.
                Intent intent = new Intent(ShareActivity.WEIBO_NOT_INSTALL_ACTION);
                // Bound to this app's package, so only the app's own receivers get the broadcast.
                intent.setPackage(activity.getPackageName());
                activity.sendBroadcast(intent);
            } else {
                sendToClient(activity, WEIBO_PACKAGE, share, handler);
            }
        } else if (share.targetType == Variables.AccessTokenType.RENREN) {
            if (!Methods.checkApkExist(activity, RENREN_PACKAGE)) {
                sendResult(handler, RESULT_RENREN_NOT_INSTALLED);
            } else {
                sendToClient(activity, RENREN_PACKAGE, share, handler);
            }
        }
    }

    /**
     * Hands the title, text and link to the client app; the image is not passed, as a Bitmap
     * cannot go through a plain send intent.
     */
    private void sendToClient(Activity activity, String packageName, Share share, Handler handler) {
        StringBuilder text = new StringBuilder();
        // Example: description "hi" and link "L" give "hi L"; when either is empty, the other
        // stands alone.
        if (!TextUtils.isEmpty(share.description)) {
            text.append(share.description);
        }
        if (!TextUtils.isEmpty(share.linkUrl)) {
            // The space goes in only between two parts, so the text never starts with a space.
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(share.linkUrl);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Restricts the send to this client; without it, any app that handles text could take the
        // share.
        intent.setPackage(packageName);
        intent.putExtra(Intent.EXTRA_SUBJECT, share.title);
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            sendResult(handler, RESULT_FAIL);
        }
    }

    private void sendResult(Handler handler, int code) {
        // A null handler drops the code without error.
        if (handler != null) {
            // The result code travels as msg.what.
            handler.obtainMessage(code).sendToTarget();
        }
    }

    private static class ShareManagerHolder {
        private static final ShareManager INSTANCE = new ShareManager();
    }
}
