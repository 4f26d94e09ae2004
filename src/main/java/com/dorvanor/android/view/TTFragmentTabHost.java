package com.dorvanor.android.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

/**
 * TabHost that shows one support Fragment per tab in a container view. Each tab's fragment is
 * created on first selection and hidden, keeping its view, when another tab is selected (a
 * detached MainFragment would rebuild its pager inside the attaching transaction); the
 * fragment transactions run when the fragment manager executes them (at the latest in onStart).
 */
public class TTFragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {

    /**
     * Tabs in the order added. Lookups by tag scan the whole list.
     */
    private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
    private final TabFragmentManager mTabFragmentManager = new TabFragmentManager();
    private Context mContext;
    private FragmentManager mFragmentManager;
    private int mContainerId;
    /**
     * Null until the first tab is selected.
     */
    private TabInfo mLastTab;

    static final class TabInfo {
        final String tag;
        final Class<?> clss;
        final Bundle args;
        Fragment fragment;

        TabInfo(String tag, Class<?> clss, Bundle args) {
            this.tag = tag;
            this.clss = clss;
            this.args = args;
        }
    }

    /**
     * Gives every tab an empty content view; the real content is the fragment.
     */
    static class EmptyTabFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        EmptyTabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    /**
     * The fragments of the tabs in tab order, null for a tab not selected yet. Stands in for
     * FragmentManager.getFragments, which support-v4 r7 lacks.
     */
    public class TabFragmentManager {
        public List<Fragment> getFragments() {
            List<Fragment> fragments = new ArrayList<Fragment>(mTabs.size());
            for (TabInfo tab : mTabs) {
                fragments.add(tab.fragment);
            }
            return fragments;
        }
    }

    public TTFragmentTabHost(Context context) {
        super(context, null);
    }

    public TTFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Needs the TabWidget android.R.id.tabs and the FrameLayout android.R.id.tabcontent inside
     * this host.
     */
    public void setup(Context context, FragmentManager manager, int containerId) {
        // Must run before addTab, which uses the context and fragment manager set here.
        setup();
        mContext = context;
        mFragmentManager = manager;
        mContainerId = containerId;
        setOnTabChangedListener(this);
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
        tabSpec.setContent(new EmptyTabFactory(mContext));
        String tag = tabSpec.getTag();
        TabInfo info = new TabInfo(tag, clss, args);
        // A fragment the fragment manager restored for this tag is taken over and hidden until
        // its tab is selected.
        info.fragment = mFragmentManager.findFragmentByTag(tag);
        // Only a visible restored fragment needs hiding. A hidden one stays as it is.
        if (info.fragment != null && !info.fragment.isHidden()) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.hide(info.fragment);
            ft.commitAllowingStateLoss();
        }
        // Must come before addTab(tabSpec). The first tab's onTabChanged looks the tag up in mTabs
        // and would throw if it were missing.
        mTabs.add(info);
        // The first tab added becomes current, which calls onTabChanged.
        addTab(tabSpec);
    }

    /**
     * This is the tab-order list, not the support FragmentManager passed to setup.
     */
    public TabFragmentManager getFragmentManager() {
        return mTabFragmentManager;
    }

    /**
     * Tabs can be selected from onNewIntent while the activity's state is saved, so the change is
     * committed allowing state loss: only the shown tab is at stake.
     */
    @Override
    public void onTabChanged(String tabId) {
        FragmentTransaction ft = doTabChanged(tabId);
        if (ft != null) {
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Hides the last tab's fragment and shows (or creates) the new one; returns null when
     * nothing changes.
     */
    private FragmentTransaction doTabChanged(String tabId) {
        FragmentTransaction ft = null;
        TabInfo newTab = null;
        for (TabInfo tab : mTabs) {
            // No break, so with duplicate tags the last tab added wins.
            if (tab.tag.equals(tabId)) {
                newTab = tab;
            }
        }
        if (newTab == null) {
            throw new IllegalStateException("No tab known for tag " + tabId);
        }
        // Reselecting the current tab builds no transaction and returns null.
        if (mLastTab != newTab) {
            ft = mFragmentManager.beginTransaction();
            if (mLastTab != null && mLastTab.fragment != null) {
                ft.hide(mLastTab.fragment);
            }
            if (newTab.fragment == null) {
                // Created once per tab. Later selections show the same instance.
                newTab.fragment = Fragment.instantiate(mContext, newTab.clss.getName(), newTab.args);
                // Added under the tab's tag, so addTab can find it again with findFragmentByTag
                // after the state is restored.
                ft.add(mContainerId, newTab.fragment, newTab.tag);
            } else {
                ft.show(newTab.fragment);
            }
            // Set before the commit runs, so the next change hides this fragment even if the
            // transaction is still pending.
            mLastTab = newTab;
        }
        return ft;
    }
}
