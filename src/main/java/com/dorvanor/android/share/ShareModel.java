package com.dorvanor.android.share;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.dorvanor.android.R;
import com.dorvanor.android.service.ServiceProvider;

/**
 * What one share says on each kind of client: mNormalShareInfo for WeChat contacts, Renren and
 * the copied link, mWxFriendShareInfo for WeChat moments (which show only the title) and
 * mWeiboShareInfo for Weibo.
 */
public class ShareModel {

    public ShareInfo mNormalShareInfo = new ShareInfo();
    public ShareInfo mWxFriendShareInfo = new ShareInfo();
    public ShareInfo mWeiboShareInfo = new ShareInfo();

    /**
     * Shares a community post: fills the model and opens the share popup over the activity, with
     * the default result handler. The link is the post's share page on the API server,
     * m_tt_apiUrl + "/share/dynamic/" + id. No image URL is known here, so every share carries the
     * app icon; a post with pictures gets "[图片]" after its text instead.
     */
    public static void shareDynamic(Activity activity, int dynamicId, String name, String content,
            boolean hasImages) {
        // Null content becomes empty, so the text never reads "null".
        String text = TextUtils.isEmpty(content) ? "" : content;
        if (hasImages) {
            // Example: content "hi" with pictures gives "hi[图片]"; with no content it is just
            // "[图片]".
            text = text + "[图片]";
        }
        // Example: dynamicId 42 gives m_tt_apiUrl + "/share/dynamic/42".
        String link = ServiceProvider.m_tt_apiUrl + "/share/dynamic/" + dynamicId;

        ShareModel model = new ShareModel();
        model.mNormalShareInfo.set(name + "的动态", text, link, "");
        // Moments show only the title, so the name and the text both go into it.
        model.mWxFriendShareInfo.set(name + "：" + text, text, link, "");
        model.mWeiboShareInfo.set(name + "的动态", name + "的动态：" + text, link, "");

        // Set before the startActivity below; ShareActivity gets its activity, model and handler
        // only through these static setters.
        ShareActivity.setActivity(activity);
        ShareActivity.setShareModel(model);
        ShareActivity.setDefaultShareHandler();

        activity.startActivity(new Intent(activity, ShareActivity.class));
        // The popup uses its own entry animation, and 0 gives the current activity no exit
        // animation.
        activity.overridePendingTransition(R.anim.share_pop_window_show, 0);
    }

    public static class ShareInfo {
        public String title;
        public String content;
        public String gotoUrl;
        /** Empty when there is no picture to share; ShareActivity then uses the app icon. */
        public String imageUrl;

        void set(String title, String content, String gotoUrl, String imageUrl) {
            this.title = title;
            this.content = content;
            this.gotoUrl = gotoUrl;
            this.imageUrl = imageUrl;
        }
    }
}
