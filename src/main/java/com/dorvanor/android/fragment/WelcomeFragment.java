/*
 * Full-screen welcome page that can close itself after a delay. The static show methods put the
 * delay into the arguments of an instance hosted by TerminalActivity. onCreate reads the delay and
 * builds the closing task only when it is positive, onStart posts that task on the UI handler, and
 * onDestroy removes it. When the task runs and the fragment is still usable, it hands off to
 * FirstActivity.checkGoingTo and finishes the host activity without a transition. With a zero
 * delay, no task is built and the page does not close itself.
 */
package com.dorvanor.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.FirstActivity;
import com.dorvanor.android.activity.TerminalActivity;
import com.dorvanor.android.app.TTApplication;
import com.dorvanor.android.utils.AppInfo;
import com.dorvanor.android.utils.Methods;

/**
 * Welcome page fragment
 * 
 * <pre>
 *  Steps: 
 *  [NEW]      onCreate, set fullscreen and init the fragment from arguments
 *  [INIT]     onCreateView
 *  [SHOW]     onStart, set welcomePageShowed, post delayEndShowTask 
 *  [UNINIT]   onDestroy, remove the task
 * </pre>
 *
 */
public class WelcomeFragment extends Fragment {
    public static final String ARG_SHOW_LENGTH_MS = "arg_show_length_ms";

    public static final long SHOW_LENGTH_MS = 1000;

    public static void show(Context context) {
        // A length of 0 creates no closing task.
        show(context, 0);
    }

    public static void show(Context context, long showLength) {
        Bundle args = new Bundle();
        args.putLong(ARG_SHOW_LENGTH_MS, showLength);

        TerminalActivity.showFragment(context, WelcomeFragment.class, args);
    }

    private long showLength = 0L;

    private Runnable delayEndShowTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The full-screen flag is set on the host window in onCreate, before the view is created.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // This global flag is set on every start, whether or not a closing task exists.
        TTApplication.welcomePageShowed = true;

        if ((showLength > 0) && (delayEndShowTask != null)) {
        	AppInfo.getUIHandler().postDelayed(delayEndShowTask, showLength);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (delayEndShowTask != null) {
        	// Removing the callback keeps the task from running after destroy, and nulling it
        	// keeps any later start from posting it again.
        	AppInfo.getUIHandler().removeCallbacks(delayEndShowTask);
            delayEndShowTask = null;
        }
    }

    private void init() {
        Bundle args = getArguments();
        if (args != null) {
            showLength = args.getLong(ARG_SHOW_LENGTH_MS);
            // The null check means a second init call keeps the existing Runnable instead of
            // building another one.
            if ((showLength > 0) && (delayEndShowTask == null)) {
                delayEndShowTask = new Runnable() {
                    @Override
                    public void run() {
                        if (Methods.isFragmentAviable(WelcomeFragment.this)) {
                            FirstActivity.checkGoingTo(getActivity());
                            getActivity().finish();
                            // Called right after finish, this suppresses the exit animation.
                            getActivity().overridePendingTransition(0, 0);
                        }
                    }
                };
            }
        }
    }
}
