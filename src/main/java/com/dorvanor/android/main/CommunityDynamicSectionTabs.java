package com.dorvanor.android.main;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.dorvanor.android.R;
import com.dorvanor.android.fragment.UnderLineIndicator;

/**
 * Tab strip of the community feed page (layout widget_feed_tab): tab 0 is recommend, tab 1 is
 * community, in the pager's page order.
 */
public class CommunityDynamicSectionTabs extends RelativeLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private MainFragment parentFragment;

    private UnderLineIndicator mLineIndicator;

    private RelativeLayout mRecommendRl;

    private RelativeLayout mCommunityRl;

    /**
     * Index of the selected tab, kept in step with the pager by setTabSelectedState; starts at 0.
     */
    private int mCurrentIndex = 0;

    /**
     * The tabs and the indicator come from layout widget_feed_tab, inflated into this view.
     */
    public CommunityDynamicSectionTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.widget_feed_tab, this, true);
        mRecommendRl = (RelativeLayout) findViewById(R.id.recommend);
        mCommunityRl = (RelativeLayout) findViewById(R.id.community);
        mLineIndicator = (UnderLineIndicator) findViewById(R.id.indicator);
        mRecommendRl.setOnClickListener(this);
        mCommunityRl.setOnClickListener(this);
        // Lights the recommend tab before any pager is attached, so the strip never shows with no
        // tab selected.
        setTabSelectedState(0);
    }

    /**
     * Page changes reach this view through the indicator.
     */
    public void setViewPager(ViewPager pager) {
        // The pager goes to the indicator, and setSelectIndex and onClick move pages through it.
        mLineIndicator.setViewPager(pager);
        mLineIndicator.setOnPageChangeListener(this);
    }

    /**
     * Until this is called, page changes only update the tabs.
     */
    public void setParentFragment(MainFragment fragment) {
        this.parentFragment = fragment;
    }

    /**
     * Selects the tab and moves the pager to its page.
     */
    public void setSelectIndex(int index) {
        // The tabs are updated here directly as well, so the strip is right even when no page
        // change comes back.
        setTabSelectedState(index);
        mLineIndicator.setCurrentItem(index);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Swipes and tab clicks both end here.
        setTabSelectedState(position);
        if (parentFragment != null) {
            // Runs after the tabs are updated, so the fragment sees the new selected state.
            parentFragment.doSelectLogic(position);
        }
    }

    private void setTabSelectedState(int index) {
        mCurrentIndex = index;
        // Only 0 and 1 light a tab; any other index leaves both tabs unselected.
        mRecommendRl.setSelected(index == 0);
        mCommunityRl.setSelected(index == 1);
    }

    /**
     * A click only moves the pager; the rest follows through onPageSelected.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recommend:
                mLineIndicator.setCurrentItem(0);
                break;
            case R.id.community:
                mLineIndicator.setCurrentItem(1);
                break;
            // Clicks from any other view are ignored.
            default:
                break;
        }
    }
}
