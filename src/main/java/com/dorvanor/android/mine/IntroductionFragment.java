/*
 * Shows a read-only introduction text passed in the arguments under ARGS_INTRODUCTION. The
 * fragment is its own title-bar listener and supplies a back button, a fixed title and no
 * right-hand view.
 */
package com.dorvanor.android.mine;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.dorvanor.android.R;
import com.dorvanor.android.titlebar.ITitleBar;
import com.dorvanor.android.titlebar.TitleBar;
import com.dorvanor.android.titlebar.TitleBarUtils;

public class IntroductionFragment extends Fragment implements ITitleBar{

    public static final String ARGS_INTRODUCTION = "introduction";
    @InjectView(R.id.fragment_tb)
    TitleBar fragmentTb;
    @InjectView(R.id.introduction)
    TextView introduction;

    private String mIntroduction;
    private View rootView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_introduction, null);
        ButterKnife.inject(this, rootView);
        fragmentTb.setTitleBarListener(this);
        // With no arguments, the TextView keeps whatever its layout gives it.
        if (getArguments() != null) {
            mIntroduction = getArguments().getString(ARGS_INTRODUCTION);
            introduction.setText(mIntroduction);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound views once the view is destroyed.
        ButterKnife.reset(this);
    }

    @Override
    public void preTitleBar(ViewGroup titleBar) {

    }

    @Override
    public View getLeftView(Context c, ViewGroup parentView) {
        ImageView view = TitleBarUtils.getLeftBackView(getActivity());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back finishes the hosting activity.
                getActivity().finish();
            }
        });
        return view;
    }

    @Override
    public View getMiddleView(Context c, ViewGroup parentView) {
        TextView title = TitleBarUtils.getTitleView(getActivity());
        title.setText("个人简介");
        return title;
    }

    @Override
    public View getRightView(Context c, ViewGroup parentView) {
        // Returning null means the title bar has no right-hand action.
        return null;
    }

    @Override
    public void postTitleBar(ViewGroup titleBar) {

    }
}
