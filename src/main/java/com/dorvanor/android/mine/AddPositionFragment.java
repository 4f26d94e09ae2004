/*
 * Lets the user type a job position, prefilled from the arguments, and hands it back to the
 * calling activity without any server call. The fragment is its own title bar listener: back
 * finishes with no result, and confirm returns the trimmed text under ARGS_POSITION with
 * RESULT_OK.
 */
package com.dorvanor.android.mine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.dorvanor.android.R;
import com.dorvanor.android.titlebar.ITitleBar;
import com.dorvanor.android.titlebar.TitleBar;
import com.dorvanor.android.titlebar.TitleBarUtils;

/**
 * 填写职位界面
 */
public class AddPositionFragment extends Fragment implements ITitleBar {

    /**
     * Shared key for the incoming argument and for the outgoing result extra.
     */
    public static final String ARGS_POSITION = "position";

    @InjectView(R.id.fragment_tb)
    TitleBar fragmentTb;
    @InjectView(R.id.position_edit)
    EditText positionEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_position, null);
        // Injection has to run before setTitleBarListener and the prefill, because both use
        // injected fields.
        ButterKnife.inject(this, rootView);
        fragmentTb.setTitleBarListener(this);
        if (getArguments() != null) {
            // A missing entry gives null from getString and leaves the field blank.
            positionEdit.setText(getArguments().getString(ARGS_POSITION));
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    @Override
    public void preTitleBar(ViewGroup titleBar) {

    }

    @Override
    public View getLeftView(Context c, ViewGroup parentView) {
        ImageView backView = TitleBarUtils.getLeftBackView(getActivity());
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        return backView;
    }

    @Override
    public View getMiddleView(Context c, ViewGroup parentView) {
        TextView titleView = TitleBarUtils.getTitleView(getActivity());
        titleView.setText("担任职位");
        return titleView;
    }

    @Override
    public View getRightView(Context c, ViewGroup parentView) {
        View rightView = TitleBarUtils.getRightTextView(getActivity(), "确定");
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No check is made, so an empty string is returned as a normal result.
                String position = positionEdit.getText().toString().trim();

                Intent intent = new Intent();
                intent.putExtra(ARGS_POSITION, position);
                // The caller receives the text in onActivityResult, for example AddWorkFragment
                // when it uses REQUEST_CODE_POSITION.
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        });
        return rightView;
    }

    @Override
    public void postTitleBar(ViewGroup titleBar) {

    }
}
