/*
 * First screen of password recovery, where the user enters a phone number. As the number is typed,
 * its first two digits are checked against allowed prefixes to show or hide an error tip. The
 * title bar's right button validates the number, stores it, shows a loading dialog and calls
 * validateUserName. If that reply has no error, getVerifyCode runs, and its success opens the
 * verify fragment for a result. A successful result is passed to the host activity, which then
 * finishes. The phone number is shared between steps through the registerPhone field and the
 * UserInfo singleton.
 */
package com.dorvanor.android.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.TerminalActivity;
import com.dorvanor.android.json.JsonObject;
import com.dorvanor.android.json.JsonValue;
import com.dorvanor.android.net.INetRequest;
import com.dorvanor.android.net.INetResponse;
import com.dorvanor.android.service.ServiceProvider;
import com.dorvanor.android.titlebar.ITitleBar;
import com.dorvanor.android.titlebar.TitleBar;
import com.dorvanor.android.titlebar.TitleBarUtils;
import com.dorvanor.android.userinfo.UserInfo;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.ServiceError;

public class ForgetPasswordFragment extends Fragment implements ITitleBar {
    @InjectView(R.id.register_tb)
    TitleBar mRegisterTb;

    @InjectView(R.id.register_phone_et)
    EditText mRegisterPhoneEt;

    @InjectView(R.id.register_password_et)
    EditText mRegisterPasswordEt;

    @InjectView(R.id.register_tip_tv)
    TextView mRegisterTipTv;

    @InjectView(R.id.register_error_tip_tv)
    TextView mRegisterErrorTipTv;

    @InjectView(R.id.register_version_tv)
    TextView mRegisterVersionTipTv;

    /**
     * Not injected: getRightView creates it when the title bar asks for its right view.
     */
    TextView mNextTv;

    // 密码的格式
    private String passwordFormat = "^[0-9A-Za-z]{6,12}$";
    /**
     * Phone captured on the last Next click; getVerifyCode forwards this field, not its own
     * parameter, to the verify screen.
     */
    private String registerPhone;
    /**
     * Request code for the verify screen, matched again in onActivityResult.
     */
    public static final int VERIFY_REQUEST_CODE = 0xabcd;
    /**
     * Loading dialog built once in onCreateView and shown or dismissed around the network calls.
     */
    private Dialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_find_password, null);
        ButterKnife.inject(this, rootView);
        // The fragment supplies the title bar's left, middle and right views through its ITitleBar
        // callbacks.
        mRegisterTb.setTitleBarListener(this);
        dialog = Methods.createLoadingDialog(getActivity(),
                getResources().getString(R.string.register_progress));

        String registerTip = getActivity().getResources().getString(
                R.string.register_tip);
        String registerUserAgreement = getActivity().getResources()
                .getString(R.string.register_tip_users_agreement);
        SpannableStringBuilder builder = new SpannableStringBuilder(
                registerTip + registerUserAgreement);
        // INVISIBLE rather than GONE, so the tip keeps its space and toggling it does not shift
        // the layout.
        mRegisterErrorTipTv.setVisibility(View.INVISIBLE);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case VERIFY_REQUEST_CODE:
            // Only a successful verify result is passed up, with its data, before the activity
            // closes; a cancelled verify leaves this screen open.
            if (resultCode == Activity.RESULT_OK) {
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    @OnTextChanged(callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED, value = R.id.register_phone_et)
    void afterTextChanged(Editable s) {
        String phone = mRegisterPhoneEt.getText().toString().trim();
        // Checks the prefix once there are two characters. For example, "16..." shows the error
        // tip, while "1" or "138..." keep it hidden. The full format check runs only when Next is
        // clicked.
        if (phone.length() >= 2 && !phone.startsWith("13")
                && !phone.startsWith("15") && !phone.startsWith("17")
                && !phone.startsWith("18")) {
            mRegisterErrorTipTv.setVisibility(View.VISIBLE);
        } else {
            mRegisterErrorTipTv.setVisibility(View.INVISIBLE);
        }
    }

    @OnClick(R.id.register_tip_tv)
    protected void clickRegisterTip() {

    }

    @OnClick(R.id.register_version_tv)
    protected void clickRegisterVersion() {

    }

    @Override
    public void preTitleBar(ViewGroup titleBar) {

    }

    @Override
    public View getLeftView(Context c, ViewGroup parentView) {
        ImageView leftView = TitleBarUtils.getLeftBackView(c);
        leftView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back arrow finishes the whole host activity.
                getActivity().finish();
            }
        });
        return leftView;
    }

    @Override
    public View getMiddleView(Context c, ViewGroup parentView) {
        TextView middleView = TitleBarUtils.getTitleView(c);
        middleView.setText("找回密码");
        return middleView;
    }

    @Override
    public View getRightView(Context c, ViewGroup parentView) {
        mNextTv = TitleBarUtils.getRightTextView(c, "下一步");
        mNextTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Methods.hideSoftInputMethods(getActivity().getCurrentFocus());
                String phone = mRegisterPhoneEt.getText().toString().trim();
                registerPhone = phone;
                String password = mRegisterPasswordEt.getText().toString();
                // An empty or badly formatted number shows a toast and stops; only a valid number
                // is stored in the UserInfo singleton and sent on to the account check.
                if (TextUtils.isEmpty(phone)) {
                    Methods.showToast(
                            getResources().getString(
                                    R.string.register_phone_no_null), true,
                            true);
                } else if (!Methods.validatePhone(phone)) {
                    Methods.showToast(
                            getResources().getString(R.string.wrong_phone),
                            true, true);
                } else {
                    UserInfo.getInstance().setCurrentPhone(phone);
                    getRegisterInfo(phone);
                }
            }
        });
        return mNextTv;
    }

    @Override
    public void postTitleBar(ViewGroup titleBar) {

    }

    private void getVerifyCode(final String phone) {
        // Second request. The dialog is dismissed first, whatever the reply. The verify screen
        // opens only for a JSON object with no service error while the fragment is still
        // available, and its result returns to onActivityResult under VERIFY_REQUEST_CODE.
        ServiceProvider.getVerifyCode(phone, new INetResponse() {
            @Override
            public void response(INetRequest req, JsonValue obj) {
                Methods.dismissDialog(getActivity(), dialog);
                if (obj instanceof JsonObject) {
                    JsonObject map = (JsonObject) obj;
                    if (ServiceError.noError(map)
                            && Methods.isFragmentAviable(ForgetPasswordFragment.this)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("phone", registerPhone);
                        TerminalActivity.showFragmentForResult(
                                ForgetPasswordFragment.this,
                                ForgetPasswordVerifyFragment.class, bundle,
                                VERIFY_REQUEST_CODE);
                    }
                }
            }

        });
    }

    private void getRegisterInfo(final String phone) {
        Methods.showDialog(getActivity(), dialog);
        // First request: checks the phone with the user-name service. Only a JSON object reply
        // with no service error goes on to request a code; any other reply simply ends the flow
        // here.
        ServiceProvider.validateUserName(phone, new INetResponse() {

            @Override
            public void response(INetRequest req, JsonValue obj) {
                if (obj instanceof JsonObject) {
                    JsonObject map = (JsonObject) obj;
                    if (ServiceError.noError(map)) {
                        getVerifyCode(phone);
                    }
                }
                // getVerifyCode only starts its request, so the dialog closes as soon as this
                // reply is handled, whatever the outcome; getVerifyCode's own reply dismisses it
                // again.
                Methods.dismissDialog(getActivity(), dialog);
            }
        });
    }
}
