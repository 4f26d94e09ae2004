/*
 * A clickable text span drawn in one given color without the usual link underline.
 */
package com.dorvanor.android.view;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 用于设置TextView 部分文本可点击, 但点击无下划线
 */
public class NonLineClickSpan extends ClickableSpan {
    private int mLinkColor ;

    public NonLineClickSpan(int linkColor) {
        mLinkColor = linkColor;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Replaces the default link styling entirely.
        ds.setColor(mLinkColor);
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(View widget) {
    }

}
