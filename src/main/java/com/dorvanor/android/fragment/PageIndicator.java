/*
 * Declares a page indicator that is itself a ViewPager page-change listener, can be bound to a
 * pager at a start page, and passes events on to one further listener.
 */
package com.dorvanor.android.fragment;

import android.support.v4.view.ViewPager;

/**
 * 滑页指示器接口
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

    public abstract void setViewPager(ViewPager view);

    public abstract void setViewPager(ViewPager view, int initialPosition);

    public abstract void notifyDataSetChanged();

    public abstract void setCurrentItem(int item);

    public abstract void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
