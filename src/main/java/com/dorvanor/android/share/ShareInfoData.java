/*
 * Maps the share JSON into nested holders: two platform sections, microblog and wechat, each with
 * app, homepage and organization entries holding title, content, link and mixed text.
 */
package com.dorvanor.android.share;

import com.dorvanor.android.json.JsonObject;

public class ShareInfoData {
    /**
     * Sections are created up front, so a missing JSON key leaves empty objects instead of nulls.
     */
    public ShareInfo microblog = new ShareInfo();
    public ShareInfo wechat = new ShareInfo();

    public void parseInfo(JsonObject jo) {
        if (jo != null) {
            microblog.parseInfo(jo.getJsonObject("microblog"));
            wechat.parseInfo(jo.getJsonObject("wechat"));
        }
    }

    public class BasicShareInfo {
        public String title;
        public String content;
        public String iconUrl;
        public String linkUrl;
        /**
         * Empty, not null, when "copywriting" is absent.
         */
        public String mixedText = "";

        /**
         * Only keys that are present overwrite fields; h5url feeds linkUrl, and iconUrl is never
         * filled here.
         */
        public void parseInfo(JsonObject jo) {
            if (jo != null) {
                if (jo.containsKey("title")) {
                    title = jo.getString("title");
                }

                if (jo.containsKey("content")) {
                    content = jo.getString("content");
                }

                if (jo.containsKey("h5url")) {
                    linkUrl = jo.getString("h5url");
                }

                if (jo.containsKey("copywriting")) {
                    mixedText = jo.getString("copywriting");
                }
            }
        }
    }

    public class ShareInfo {
        public BasicShareInfo shareApp = new BasicShareInfo();
        public BasicShareInfo shareHomepage = new BasicShareInfo();
        public BasicShareInfo shareOrganization = new BasicShareInfo();

        public void parseInfo(JsonObject jo) {
            if (jo != null) {
                shareApp.parseInfo(jo.getJsonObject("shareApp"));
                shareHomepage.parseInfo(jo.getJsonObject("shareHomepage"));
                // The organization entry is read from the "shareOrg" key.
                shareOrganization.parseInfo(jo.getJsonObject("shareOrg"));
            }
        }
    }
}
