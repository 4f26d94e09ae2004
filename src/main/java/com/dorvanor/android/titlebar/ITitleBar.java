/*
 * Contract that supplies the left, middle and right views of a TitleBar, with hooks called just
 * before and just after those views are attached.
 */
package com.dorvanor.android.titlebar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface ITitleBar {
    public View getLeftView(Context context, ViewGroup parent);

    public View getMiddleView(Context context, ViewGroup parent);

    public View getRightView(Context context, ViewGroup parent);

    /**
     * 在视图加入容器之前调用
     */
    public void preTitleBar(ViewGroup parent);

    /**
     * 在视图加入容器之后调用
     */
    public void postTitleBar(ViewGroup parent);
}
