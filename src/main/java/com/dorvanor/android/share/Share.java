/*
 * Plain data holder for one outgoing share: its text, link, image, target account type and
 * audience, passed to ShareManager.
 */
package com.dorvanor.android.share;

import android.graphics.Bitmap;

import com.dorvanor.android.utils.Variables;

public class Share {

    public String linkUrl;
    public Variables.AccessTokenType targetType;
    public ShareManager.ShareType shareType;
    public Bitmap imageData;
    public String title;
    public String description;
}
