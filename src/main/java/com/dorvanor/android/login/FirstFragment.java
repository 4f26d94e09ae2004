/*
 * Entry page offering sign-in, registration and browsing without an account, each opened from a
 * button bound through ButterKnife. A receiver registered on the host activity for the finish_self
 * action closes that activity whenever the broadcast arrives. The receiver is unregistered when
 * the fragment is destroyed.
 */
package com.dorvanor.android.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.TerminalActivity;

/**
 * 登录、注册、随便看看的选择页
 */
public class FirstFragment extends Fragment {

    private BroadcastReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closes this page once the user is logged in elsewhere.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

        };
        // Registered in onCreate and removed in onDestroy, so the broadcast can close the page
        // even while its view is gone.
        getActivity().registerReceiver(receiver, new IntentFilter("finish_self"));
    }

    @Override
    public void onDestroy() {
        if (getActivity() != null) {
            getActivity().unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_first, null);
        ButterKnife.inject(this, rootView);
        return rootView;
    }

    @OnClick(R.id.login)
    protected void clickLogin() {
        SignInActivity.openSignInActivity(getActivity());
    }

    @OnClick(R.id.register)
    protected void clickRegister() {
        // The static flag must be set before the fragment opens; SignInFragment sets it to true on
        // its own path.
        RegisterFragment.fromLogin = false;
        TerminalActivity.showFragment(getActivity(), RegisterFragment.class, null);
    }

    @OnClick(R.id.look_around)
    protected void clickLookAround() {
        TerminalActivity.showFragment(getActivity(), LookAroundFragment.class, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the bound views, since onCreateView injects a new root each time.
        ButterKnife.reset(this);
    }
}
