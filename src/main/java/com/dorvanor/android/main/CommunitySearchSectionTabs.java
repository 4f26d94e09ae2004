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
 * Tab strip of the community search page (layout widget_community_search): tab 0 searches
 * people, tab 1 communities, in the pager's page order.
 */
public class CommunitySearchSectionTabs extends RelativeLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private CommunitySearchFragment parentFragment;

    private UnderLineIndicator mLineIndicator;

    private RelativeLayout mSearchPersonRl;

    private RelativeLayout mSearchCommunityRl;

    /**
     * Index of the selected tab, kept in step with the pager by setTabSelectedState; starts at 0.
     */
    private int mCurrentIndex = 0;

    /**
     * The tabs and the indicator come from layout widget_community_search, inflated into this
     * view.
     */
    public CommunitySearchSectionTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.widget_community_search, this, true);
        mSearchPersonRl = (RelativeLayout) findViewById(R.id.search_person);
        mSearchCommunityRl = (RelativeLayout) findViewById(R.id.search_community);
        mLineIndicator = (UnderLineIndicator) findViewById(R.id.indicator);
        mSearchPersonRl.setOnClickListener(this);
        mSearchCommunityRl.setOnClickListener(this);
        // Lights the people tab before any pager is attached, so the strip never shows with no tab
        // selected.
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
    public void setParentFragment(CommunitySearchFragment fragment) {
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

    /**
     * The last tab set: 0 people, 1 communities. It is 0 until anything is selected.
     */
    public int getSelectIndex() {
        return mCurrentIndex;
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
            // Runs after the tabs are updated, so the fragment can read the new index through
            // getSelectIndex.
            parentFragment.doSelectLogic(position);
        }
    }

    private void setTabSelectedState(int index) {
        mCurrentIndex = index;
        // Only 0 and 1 light a tab; any other index leaves both tabs unselected.
        mSearchPersonRl.setSelected(index == 0);
        mSearchCommunityRl.setSelected(index == 1);
    }

    /**
     * A click only moves the pager; the rest follows through onPageSelected.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_person:
                mLineIndicator.setCurrentItem(0);
                break;
            case R.id.search_community:
                mLineIndicator.setCurrentItem(1);
                break;
            // Clicks from any other view are ignored.
            default:
                break;
        }
    }
}
