/*
 * Edits the user's phone number in a single field, prefilled from the fragment arguments, and
 * sends it to the server when the title bar's confirm button is tapped. The fragment is its own
 * title bar listener, so the bar asks it for the back button, the title and the confirm button.
 * The input is trimmed, checked for emptiness and then for format, and only then passed to
 * ServiceProvider.updatePhone. Only a JSON object reply that ServiceError.noError accepts ends the
 * activity with RESULT_OK and the new number under ARGS_PHONE; any other reply leaves the screen
 * open.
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
 * 修改手机号界面
 */
public class AddPhoneFragment extends Fragment implements ITitleBar {

    /**
     * Key for reading the starting number from the arguments and for returning the saved number in
     * the result intent, so callers use the same constant both ways.
     */
    public static final String ARGS_PHONE = "phone";

    @InjectView(R.id.fragment_tb)
    TitleBar fragmentTb;
    @InjectView(R.id.phone_edit)
    EditTextWithClearButton phoneEdit;

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the container's layout params are not applied; the views
        // must be injected before the title bar listener is set or the field is filled.
        rootView = inflater.inflate(R.layout.fragment_add_phone, null);
        ButterKnife.inject(this, rootView);
        fragmentTb.setTitleBarListener(this);
        if (getArguments() != null) {
            // A bundle without ARGS_PHONE gives null from getString, which leaves the field empty.
            phoneEdit.setText(getArguments().getString(ARGS_PHONE));
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the injected view references once the views are destroyed; onCreateView injects
        // them again if the view is rebuilt.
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
                // Finishes without calling setResult, so the caller gets no new number.
                getActivity().finish();
            }
        });

        return backView;
    }

    @Override
    public View getMiddleView(Context c, ViewGroup parentView) {
        TextView titleView = TitleBarUtils.getTitleView(getActivity());
        titleView.setText("手机号码");
        return titleView;
    }

    @Override
    public View getRightView(Context c, ViewGroup parentView) {
        View rightView = TitleBarUtils.getRightTextView(getActivity(), "确定");
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captured as final so the network callback can return exactly the number that was
                // sent.
                final String phone = phoneEdit.getText().toString().trim();
                // The empty check comes first so that a blank field gets its own message instead
                // of the format error.
                if (TextUtils.isEmpty(phone)) {
                    Methods.showToast(getResources().getString(R.string.register_phone_no_null), true, true);
                } else if (!Methods.validatePhone(phone)) {
                    Methods.showToast(getResources().getString(R.string.wrong_phone), true, true);
                } else {
                    ServiceProvider.updatePhone(phone, new INetResponse() {
                        @Override
                        public void response(INetRequest req, JsonValue obj) {
                            if (obj instanceof JsonObject) {
                                JsonObject map = (JsonObject) obj;
                                if (ServiceError.noError(map)) {
                                    Methods.showToast("修改成功");

                                    Intent intent = new Intent();
                                    intent.putExtra(ARGS_PHONE, phone);
                                    // The reply can arrive after the fragment has been detached;
                                    // in that case the result is dropped and nothing is finished.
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
