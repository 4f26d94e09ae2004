/*
 * Shows a pager of new-feature guide images, and its static entry point decides whether the guide
 * appears at all. Without force, if the settings say the guide is no longer needed, it goes
 * straight to FirstActivity.checkGoingTo. Otherwise it opens this fragment through
 * TerminalActivity and updates the guide setting. onCreateView stores the ViewPager, which
 * onViewCreated then needs in order to attach the adapter.
 */
package com.dorvanor.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.FirstActivity;
import com.dorvanor.android.activity.TerminalActivity;
import com.dorvanor.android.fragment.guide.NewfeatureGuideAdapter;
import com.dorvanor.android.utils.ActivityStack;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.SettingManager;

/**
 * 引导页显示的Fragment
 * 
 */
public class GuideFragment extends Fragment {

    private ViewPager viewPager;

    private NewfeatureGuideAdapter pagerAdapter;

    /**
     * 显示Fragment
     * 
     */
    public static void showGuideFragment(Context activity, boolean force) {
        // A forced call skips the settings check and always shows the guide.
        if (!force && !SettingManager.getInstance().needShowNewfeatureGuide()) {
            FirstActivity.checkGoingTo(activity);
            return;
        }
        Bundle extras = new Bundle();
        if (!force) {
            // The back-to-main argument is added only on the automatic, non-forced path.
            extras.putBoolean("arg_bool_backtomain", true);
        }
        TerminalActivity.WrapIntent wrapIntent = TerminalActivity.newWrapIntent(activity, GuideFragment.class, extras);
        if (!force) {
            wrapIntent.getIntent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // FLAG_ACTIVITY_CLEAR_TASK only works from Honeycomb on, so older devices finish the
            // existing activities by hand instead.
            if (!Methods.fitApiLevel(Build.VERSION_CODES.HONEYCOMB)) {
                ActivityStack.getInstance().finishAllActivity();
            }
        }
        wrapIntent.show();
        // Runs on both the forced and automatic paths, after the launch is requested.
        SettingManager.getInstance().setShowNewfeatureGuide();
    }

    /**
     * 显示Fragment
     */
    public static void showGuideFragment(Context activity) {
        showGuideFragment(activity, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with no parent, so the container's layout params are not applied to
        // the root.
        ViewGroup decorView = (ViewGroup) inflater.inflate(R.layout.fragment_guide, null);
        viewPager = (ViewPager) decorView.findViewById(R.id.new_feature_gallery);
        return decorView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pagerAdapter = new NewfeatureGuideAdapter(getActivity(), viewPager);
        viewPager.setAdapter(pagerAdapter);
    }
}
