/*
 * Edits the user's WeChat ID in a single field, prefilled from the arguments, and saves it with
 * ServiceProvider.updateWechat when confirm is tapped. The fragment supplies its own title bar
 * views. Blank input only shows a prompt. Only a JSON object reply that ServiceError.noError
 * accepts sets RESULT_OK with the ID under ARGS_WECHAT and finishes the activity.
 */
package com.dorvanor.android.mine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.dorvanor.android.R;
import com.dorvanor.android.json.JsonObject;
import com.dorvanor.android.json.JsonValue;
import com.dorvanor.android.net.INetRequest;
import com.dorvanor.android.net.INetResponse;
import com.dorvanor.android.service.ServiceProvider;
import com.dorvanor.android.titlebar.ITitleBar;
import com.dorvanor.android.titlebar.TitleBar;
import com.dorvanor.android.titlebar.TitleBarUtils;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.ServiceError;
import com.dorvanor.android.view.EditTextWithClearButton;

/**
 * 修改微信号界面
 */
public class AddWeChatFragment extends Fragment implements ITitleBar {

    /**
     * Used both as the argument key for the current ID and as the result extra key for the saved
     * one.
     */
    public static final String ARGS_WECHAT = "wechat";

    @InjectView(R.id.fragment_tb)
    TitleBar fragmentTb;
    @InjectView(R.id.wechat_edit)
    EditTextWithClearButton wechatEdit;

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; injection must come before the listener is set and the field
        // is prefilled.
        rootView = inflater.inflate(R.layout.fragment_add_wechat, null);
        ButterKnife.inject(this, rootView);
        fragmentTb.setTitleBarListener(this);
        if (getArguments() != null) {
            // A bundle without this key leaves the field empty, because getString returns null.
            wechatEdit.setText(getArguments().getString(ARGS_WECHAT));
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the view references bound in onCreateView so they are not held after the views
        // are gone.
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
                // Finishes without a result, so the caller keeps its old value.
                getActivity().finish();
            }
        });

        return backView;
    }

    @Override
    public View getMiddleView(Context c, ViewGroup parentView) {
        TextView titleView = TitleBarUtils.getTitleView(getActivity());
        titleView.setText("微信号");
        return titleView;
    }

    @Override
    public View getRightView(Context c, ViewGroup parentView) {
        View rightView = TitleBarUtils.getRightTextView(getActivity(), "确定");
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String wechat = wechatEdit.getText().toString().trim();
                // Whitespace-only input counts as empty because of the trim above, so spaces alone
                // are never sent.
                if (TextUtils.isEmpty(wechat)) {
                    Methods.showToast("请输入微信号", true, true);
                } else {
                    // The callback reads the final local, so the returned ID is the one that was
                    // sent, even if the field changes while the request is in flight.
                    ServiceProvider.updateWechat(wechat, new INetResponse() {
                        @Override
                        public void response(INetRequest req, JsonValue obj) {
                            if (obj instanceof JsonObject) {
                                JsonObject map = (JsonObject) obj;
                                if (ServiceError.noError(map)) {
                                    Methods.showToast("修改成功");

                                    Intent intent = new Intent();
                                    intent.putExtra(ARGS_WECHAT, wechat);
                                    // Guards the case where the fragment is detached before the
                                    // reply arrives; the saved ID is then not returned.
                                    if (getActivity() == null) return;
                                    getActivity().setResult(Activity.RESULT_OK, intent);
                                    getActivity().finish();
                                }
                            }
                        }
                    });
                }
            }
        });
        return rightView;
    }

    @Override
    public void postTitleBar(ViewGroup titleBar) {

    }
}
