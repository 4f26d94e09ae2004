/*
 * Bottom tab bar with three tabs that stays in step with a ViewPager through an
 * UnderLineIndicator. A tab click only moves the indicator to that index. Page-selected events
 * that arrive here update which tab is marked selected and ask the host activity to run its logic
 * for that index. The indicator is looked up in onFinishInflate, so setViewPager only works after
 * inflation, and setHostActivity must be called for the activity to be told about page changes.
 */
package com.dorvanor.android.fragment;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.HomeActivity;

import java.util.ArrayList;

/**
 * 首页底部切换视图（tab）
 */
public class SectionTabs extends RelativeLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private HomeActivity hostActivity;

    // 底部切换视图包含的图标、名字元素
    private TextView mCourseTv;

    private TextView mMineTv;

    private TextView mMainTv;

    // 选中后下方的横线样式
    private UnderLineIndicator mLineIndicator;

    // tab包含的relativeLayout
    private RelativeLayout mMainRl;

    private RelativeLayout mCourseRl;

    private RelativeLayout mMineRl;

    // tab中需要选中的视图
    private ArrayList<RelativeLayout> mToolsList;

    // 当前选中的位置
    private int mCurrentIndex = 0;

    // 每一个tab的长度
    private int mTabWidth;

    public SectionTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Binds the indicator to the pager and makes this bar the listener that the indicator passes
     * page events to.
     */
    public void setViewPager(ViewPager pager) {
        mLineIndicator.setViewPager(pager);
        mLineIndicator.setOnPageChangeListener(this);
    }

    public void setHostActivity(HomeActivity activity) {
        this.hostActivity = activity;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    private void initViews() {
        mMainRl = (RelativeLayout) findViewById(R.id.main_rl);
        mCourseRl = (RelativeLayout) findViewById(R.id.course_rl);
        mMineRl = (RelativeLayout) findViewById(R.id.mine_rl);

        // List order gives the tab index: 0 main, 1 course, 2 mine, which matches the indexes used
        // in onClick and the pager positions.
        mToolsList = new ArrayList<RelativeLayout>(4);
        mToolsList.add(mMainRl);
        mToolsList.add(mCourseRl);
        mToolsList.add(mMineRl);

        mMainTv = (TextView) findViewById(R.id.main_tv);
        mMineTv = (TextView) findViewById(R.id.mine_tv);
        mCourseTv = (TextView) findViewById(R.id.course_tv);
        mLineIndicator = (UnderLineIndicator) findViewById(R.id.indicator);

        initMainTabWindow();

        mMainRl.setOnClickListener(this);
        mCourseRl.setOnClickListener(this);
        mMineRl.setOnClickListener(this);

        // Marks the first tab as selected before any page event arrives, in line with
        // mCurrentIndex starting at 0.
        mMainRl.setSelected(true);
    }

    /**
     * Stores a quarter of the screen width in pixels, rounded. For example, a screen 1080 pixels
     * wide gives round(1080 / 4F) = 270.
     */
    private void initMainTabWindow() {
        // 每个tab取屏幕1/4的宽度
        mTabWidth = Math.round(getResources().getDisplayMetrics().widthPixels / 4F);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        setTabSelectedState(position); // 标记选中的按钮
        onTabSelected(position);
    }

    private void setTabSelectedState(int index) {
        mCurrentIndex = index;
        // The bound of 3 matches the three tabs in mToolsList. Exactly one tab ends up selected,
        // or none if index is outside 0..2.
        for (int i = 0; i < 3; i++) {
            boolean bCurrSelect = i == index;
            mToolsList.get(i).setSelected(bCurrSelect);
        }
    }

    /**
     * 对应相应选中分栏页面的逻辑处理
     */
    private void onTabSelected(int index) {
        // With no host activity set, a page change only updates the tab visuals.
        if ((hostActivity != null) && (hostActivity instanceof HomeActivity)) {
            hostActivity.doSelectLogic(index);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.main_rl:
                mCurrentIndex = 0;
                // Only the indicator is moved here. The selected state and the host logic are left
                // to the page-selected callback.
                mLineIndicator.setCurrentItem(0);
                break;
            case R.id.course_rl:
                mCurrentIndex = 1;
                mLineIndicator.setCurrentItem(1);
                break;
            case R.id.mine_rl:
                mCurrentIndex = 2;
                mLineIndicator.setCurrentItem(2);
                break;
            default:
                break;
        }
    }
}
