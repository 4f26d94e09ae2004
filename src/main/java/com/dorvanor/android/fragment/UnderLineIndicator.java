/*
 * Draws a bar under the current tab of a ViewPager. The width between the paddings is split into
 * one slot per page, and the bar fills the slot at mCurrentPage + mPositionOffset. The view
 * installs itself as the pager's page change listener, records the scroll position and redraws. It
 * passes each event on to the listener given to setOnPageChangeListener.
 */
package com.dorvanor.android.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.dorvanor.android.R;

/**
 * Underline under the selected tab: the view's width is split into one slot per page and the
 * line fills the current page's slot, following the pager while it scrolls.
 */
public class UnderLineIndicator extends View implements PageIndicator {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ViewPager mViewPager;

    private ViewPager.OnPageChangeListener mListener;

    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

    private int mCurrentPage;

    private float mPositionOffset;

    public UnderLineIndicator(Context context) {
        super(context);
        init();
    }

    public UnderLineIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint.setColor(getResources().getColor(R.color.red_f34545));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mViewPager == null) {
            return;
        }
        PagerAdapter adapter = mViewPager.getAdapter();
        // With no pages there is no usable slot width.
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        final int paddingLeft = getPaddingLeft();
        // For example, width 400 with no padding and 4 pages gives pageWidth 100; page 1 with
        // offset 0.5 gives left 150, so the bar spans 150 to 250.
        final float pageWidth = (getWidth() - paddingLeft - getPaddingRight()) / (float) adapter.getCount();
        final float left = paddingLeft + pageWidth * (mCurrentPage + mPositionOffset);
        canvas.drawRect(left, getPaddingTop(), left + pageWidth, getHeight() - getPaddingBottom(), mPaint);
    }

    /**
     * Takes over the pager's page change listener; use setOnPageChangeListener to hear its
     * events too.
     */
    @Override
    public void setViewPager(ViewPager view) {
        // Setting the same pager again changes nothing and keeps its current position.
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            // Detaches from the old pager so it no longer drives this view.
            mViewPager.setOnPageChangeListener(null);
        }
        mViewPager = view;
        mViewPager.setOnPageChangeListener(this);
        // Starts at the pager's current page with no offset, so the first draw is aligned.
        mCurrentPage = mViewPager.getCurrentItem();
        mPositionOffset = 0;
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public void setCurrentItem(int item) {
        // setViewPager must come first, because mViewPager is used here without a null check.
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        mPositionOffset = 0;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Stored so that onPageSelected knows whether scrolling will still move the bar.
        mScrollState = state;
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the leftmost visible page and positionOffset its scrolled fraction in [0,
        // 1), so the bar slides between slots.
        mCurrentPage = position;
        mPositionOffset = positionOffset;
        invalidate();
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // While the pager scrolls, onPageScrolled moves the line; otherwise it jumps here.
        if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
            mCurrentPage = position;
            mPositionOffset = 0;
            invalidate();
        }
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }
}
