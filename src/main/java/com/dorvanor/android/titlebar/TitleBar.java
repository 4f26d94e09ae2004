/*
 * Custom title bar that lays out three LinearLayout containers: one aligned left, one aligned
 * right and one centered horizontally, all at a fixed height taken from a dimension resource. An
 * ITitleBar supplies the content views. setTitleBarListener asks it for them, calls preTitleBar,
 * places each non-null view in its container, calls postTitleBar and requests layout. onMeasure
 * sizes the side containers first and gives the middle one a width that leaves equal room on both
 * sides. onLayout then positions the containers, plus a shadow band along the bottom edge.
 */
package com.dorvanor.android.titlebar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.dorvanor.android.R;

/**
 * 页内titlebar，容器内容由{@link ITitleBar}的实现提供
 */
public class TitleBar extends ViewGroup {
    /**
     * Height in pixels used to measure and lay out every container; the 100 is replaced by the
     * titlebar_height dimension during construction.
     */
    public int titleBarHeight = 100;

    private LinearLayout mLeftContainer;
    private LinearLayout mMidContainer;
    private LinearLayout mRightContainer;

    private ImageView mShadowView;

    private ITitleBar mITitleBar;
    private View mLeftView;
    private View mMiddleView;
    private View mRightView;

    public TitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTitleBar(context);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleBar(Context context) {
        this(context, null);
    }

    public ViewGroup getLeftContainer() {
        return mLeftContainer;
    }

    public ViewGroup getMiddleContainer() {
        return mMidContainer;
    }

    public ViewGroup getRightContainer() {
        return mRightContainer;
    }

    /**
     * 设置TitleBar Listener。
     */
    public void setTitleBarListener(ITitleBar l) {
        setTitleBarListener(l, false);
    }

    /**
     * With forceSetting false, passing the instance already held does nothing; with true, the
     * views are rebuilt even for the same instance. The steps run in this order: clear all three
     * containers, fetch the new views, call preTitleBar, attach each non-null view alone in its
     * container, call postTitleBar, then requestLayout. When l is null no views are fetched, and
     * mLeftView, mMiddleView and mRightView keep their earlier values.
     */
    public void setTitleBarListener(ITitleBar l, boolean forceSetting) {
        boolean set = false;
        if (!forceSetting) {
            // 相同不更新
            if (mITitleBar != l) {
                set = true;
            }
        } else {
            set = true;
        }
        if (set) {
            mLeftContainer.removeAllViews();
            mMidContainer.removeAllViews();
            mRightContainer.removeAllViews();
            mITitleBar = l;
            Context context = getContext();
            if (mITitleBar != null) {
                mLeftView = mITitleBar.getLeftView(context, mLeftContainer);
                mMiddleView = mITitleBar.getMiddleView(context, mMidContainer);
                mRightView = mITitleBar.getRightView(context, mRightContainer);
            }
            // preTitleBar runs after the views are created but before any of them is added, so the
            // listener can adjust them or the bar first.
            if (mITitleBar != null) {
                mITitleBar.preTitleBar(this);
            }
            if (mLeftView != null) {
                mLeftContainer.removeAllViews();
                mLeftContainer.addView(mLeftView);
            }
            if (mMiddleView != null) {
                mMidContainer.removeAllViews();
                mMidContainer.addView(mMiddleView);
            }

            if (mRightView != null) {
                mRightContainer.removeAllViews();
                mRightContainer.addView(mRightView);
            }
            if (mITitleBar != null) {
                mITitleBar.postTitleBar(this);
            }

            requestLayout();
        }
    }

    private void initTitleBar(Context context) {
        titleBarHeight = (int) context.getApplicationContext().getResources().getDimension(R.dimen.titlebar_height);
        mLeftContainer = new LinearLayout(context);
        mMidContainer = new LinearLayout(context);
        mRightContainer = new LinearLayout(context);
        mShadowView = new ImageView(context);

        mLeftContainer.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        mMidContainer.setGravity(Gravity.CENTER);
        mRightContainer.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        mShadowView.setScaleType(ScaleType.CENTER_CROP);
        mShadowView.setImageDrawable(getResources().getDrawable(R.drawable.title_bar_shadow));

        // The three containers become children in left, middle, right order; the shadow view is
        // created here and only positioned in onLayout.
        addView(mLeftContainer);
        addView(mMidContainer);
        addView(mRightContainer);

        if (mITitleBar != null) {
            mLeftView = mITitleBar.getLeftView(context, mLeftContainer);
            mMiddleView = mITitleBar.getMiddleView(context, mMidContainer);
            mRightView = mITitleBar.getRightView(context, mRightContainer);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Specs are built by adding a size to a mode constant, which matches
        // MeasureSpec.makeMeasureSpec because the mode sits in the high bits. A container is
        // measured only when it has a content view; otherwise its last measured width is used,
        // which is zero before any measure.
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int remainingWidth = measureWidth;
        if (mLeftView != null) {
            mLeftContainer.measure(remainingWidth + MeasureSpec.AT_MOST, titleBarHeight
                    + MeasureSpec.EXACTLY);
            remainingWidth -= mLeftContainer.getMeasuredWidth();
        }
        // The right container may use only the width the left one left over: with a total of 1080
        // and a 200-wide left side, it gets at most 880.
        if (mRightView != null) {
            mRightContainer.measure(remainingWidth + MeasureSpec.AT_MOST, titleBarHeight
                    + MeasureSpec.EXACTLY);
        }
        // The middle width is the total minus twice the wider side, so it stays centered without
        // overlapping either side: 1080 - 2 * max(200, 150) = 680, measured exactly.
        if (mMiddleView != null) {
            mMidContainer.measure(measureWidth
                    - Math.max(mLeftContainer.getMeasuredWidth(), mRightContainer.getMeasuredWidth()) * 2
                    + MeasureSpec.EXACTLY, titleBarHeight
                    + MeasureSpec.EXACTLY);
        }

        // Height is always titleBarHeight, whatever the parent's height spec says.
        setMeasuredDimension(measureWidth, titleBarHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;

        if (mLeftContainer != null) {
            mLeftContainer.layout(0, 0, mLeftContainer.getMeasuredWidth(), titleBarHeight);
        }
        if (mRightContainer != null) {
            mRightContainer.layout(width - mRightContainer.getMeasuredWidth(), 0, width,
                    titleBarHeight);
        }
        // Centered on width / 2 using integer halves: a 680-wide middle in 1080 spans 200 to 880.
        // An odd measured width loses one pixel to the two truncated halves.
        if (mMidContainer != null) {
            mMidContainer.layout(width / 2 - mMidContainer.getMeasuredWidth() / 2, 0, width / 2
                    + mMidContainer.getMeasuredWidth() / 2, titleBarHeight);
        }

        // The shadow fills a full-width band at the bottom, titlebar_shadow_height tall and ending
        // at titleBarHeight.
        if (mShadowView != null) {
            mShadowView.layout(
                    0,
                    titleBarHeight
                            - (int) getContext().getApplicationContext().getResources()
                            .getDimension(R.dimen.titlebar_shadow_height), width,
                    titleBarHeight);
        }
    }


}
