/*
 * Collects a phone number and password for a new account and, once both pass local checks, asks
 * the server whether the number can be registered and then requests a verification code. The title
 * bar's "下一步" view drives this flow. It validates the input, stores phone and password in the
 * UserInfo singleton and calls getRegisterInfo. Success there calls getVerifyCode, and success
 * there opens VerifyFragment for a result. A RESULT_OK from that screen finishes the hosting
 * activity, either handing the result back or opening FirstActivity, depending on the static
 * fromLogin flag.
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
import com.dorvanor.android.activity.FirstActivity;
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 注册界面
 */
public class RegisterFragment extends Fragment implements ITitleBar {

    /**
     * Request code used to open VerifyFragment; onActivityResult acts only on results carrying
     * this value.
     */
    public static final int VERIFY_REQUEST_CODE = 0xABCD;

    @InjectView(R.id.register_tb)
    TitleBar mRegisterTb;
    @InjectView(R.id.register_phone_et)
    EditText mRegisterPhoneEt;
    @InjectView(R.id.register_error_tip_tv)
    TextView mRegisterErrorTipTv;
    @InjectView(R.id.register_password_et)
    EditText mRegisterPasswordEt;
    @InjectView(R.id.register_version_tv)
    TextView mRegisterVersionTipTv;
    @InjectView(R.id.register_tip_tv)
    TextView mRegisterTipTv;
    /**
     * Not injected; it is assigned when the title bar asks for its right view in getRightView, so
     * it is null until then.
     */
    TextView mNextTv;
    @OnClick(R.id.register_version_tv)
    protected void clickRegisterVersion() {

    }
    @OnClick(R.id.register_tip_tv)
    protected void clickRegisterTip() {
    }
    /**
     * The whole password must be 6 to 12 ASCII letters or digits. The ^ and $ anchors make find()
     * act as a full match, so "abc12" (5 chars) and "abc12!" fail while "abc123" passes.
     */
    private String passwordFormat = "^[0-9A-Za-z]{6,12}$";
    /**
     * One loading dialog covers both network calls: it is shown in getRegisterInfo and dismissed
     * in each response.
     */
    private Dialog dialog;

    /**
     * Static, so every instance shares one value. When true, a successful verification passes
     * RESULT_OK back through the activity; otherwise the home screen is opened.
     */
    public static boolean fromLogin = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register, null);
        ButterKnife.inject(this, rootView);
        // Lets this fragment supply the left, middle and right title bar views through the
        // ITitleBar callbacks below.
        mRegisterTb.setTitleBarListener(this);

        dialog = Methods.createLoadingDialog(getActivity(), getResources().getString(R.string.register_progress));//loading框
        String registerTip = getActivity().getResources().getString(R.string.register_tip);
        String registerUserAgreement = getActivity().getResources().getString(R.string.register_tip_users_agreement);
        SpannableStringBuilder builderTip = new SpannableStringBuilder(new StringBuilder(registerTip).append(registerUserAgreement).toString());

        // The prefix tip starts hidden and is only shown by afterTextChanged.
        mRegisterErrorTipTv.setVisibility(View.INVISIBLE);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case VERIFY_REQUEST_CODE:
                // A non-OK result leaves this screen open, so the user can try again.
                if (resultCode == Activity.RESULT_OK) {
                    if (fromLogin){
                        getActivity().setResult(Activity.RESULT_OK, data);
                        getActivity().finish();
                    }else {
                        /**
                         * 返回首页
                         */
                        FirstActivity.openFirstActivity(getActivity());
                        getActivity().finish();
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @OnTextChanged(value = R.id.register_phone_et, callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED)
    void afterTextChanged(Editable s) {
        // Reads the field directly instead of the Editable argument, trimming spaces first.
        String phone = mRegisterPhoneEt.getText().toString().trim();
        // Fewer than two characters cannot be judged, so the tip stays hidden. For example, "1"
        // hides it, "12" shows it and "139" hides it.
        if (phone.length() >= 2) {
            if (phone.startsWith("13") || phone.startsWith("15") || phone.startsWith("17") || phone.startsWith("18")) {
                mRegisterErrorTipTv.setVisibility(View.INVISIBLE);
            } else {
                mRegisterErrorTipTv.setVisibility(View.VISIBLE);
            }
        } else {
            mRegisterErrorTipTv.setVisibility(View.INVISIBLE);
        }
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
                // The back arrow finishes the whole hosting activity, not just this fragment.
                getActivity().finish();
            }
        });
        return leftView;
    }

    @Override
    public View getMiddleView(Context c, ViewGroup parentView) {
        TextView middleView = TitleBarUtils.getTitleView(c);
        middleView.setText("注册账号");
        return middleView;
    }

    @Override
    public View getRightView(Context c, ViewGroup parentView) {
        mNextTv = TitleBarUtils.getRightTextView(c, "下一步");
        mNextTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /**
                 * 隐藏软键盘
                 */
                Methods.hideSoftInputMethods(getActivity().getCurrentFocus());
                /**
                 * 注册逻辑
                 */
                //验证手机号的合法性
                String phone = mRegisterPhoneEt.getText().toString().trim();
                // The password is not trimmed, so a leading or trailing space makes it fail the
                // pattern below.
                String password = mRegisterPasswordEt.getText().toString();
                // Checks run in this order and only the first failure is toasted: empty phone,
                // invalid phone, empty password, then password format.
                if (TextUtils.isEmpty(phone)) {
                    Methods.showToast(getResources().getString(R.string.register_phone_no_null), true,true);
                } else if (!Methods.validatePhone(phone)) {
                    Methods.showToast(getResources().getString(R.string.wrong_phone), true,true);
                } else if (TextUtils.isEmpty(password)) {
                    Methods.showToast(getResources().getString(R.string.register_password_no_null), true,true);
                } else {
                    //验证密码格式
                    Pattern p = Pattern.compile(passwordFormat);
                    Matcher m = p.matcher(password);
                    if (!m.find()) {
                        Methods.showToast(getResources().getString(R.string.pwd_wrong_eight), true,true);
                    } else {
                        // Stored in the UserInfo singleton because VerifyFragment reads the same
                        // phone and password when it submits the registration.
                        UserInfo.getInstance().setCurrentPhone(phone);
                        UserInfo.getInstance().setCurrentPassword(password);
                        if (!TextUtils.isEmpty(UserInfo.getInstance().getCurrentPhone()) && !TextUtils.isEmpty(UserInfo.getInstance().getCurrentPassword()))
                            //调用注册接口，获取验证码
                            getRegisterInfo(UserInfo.getInstance().getCurrentPhone());
                    }
                }
            }
        });
        return mNextTv;
    }

    @Override
    public void postTitleBar(ViewGroup titleBar) {

    }

    /**
     * 获取验证码
     * @param phone
     */
    private void getVerifyCode(String phone) {
        ServiceProvider.getVerifyCode(phone, new INetResponse() {
            @Override
            public void response(INetRequest req, final JsonValue obj) {
                // Dismissed before the reply is inspected, so the dialog closes on both success
                // and error.
                Methods.dismissDialog(getActivity(),dialog);
                if (obj instanceof JsonObject) {
                    JsonObject map = (JsonObject) obj;
                    if (ServiceError.noError(map)) {
                        // The next screen opens only while this fragment is still usable;
                        // otherwise the reply is dropped.
                        if (Methods.isFragmentAviable(RegisterFragment.this)) {
                            TerminalActivity.showFragmentForResult(RegisterFragment.this, VerifyFragment.class, null, VERIFY_REQUEST_CODE);
                        }
                    }
                }
            }
        });
    }

    /**
     * 判断用户是否已被注册
     * @param phone
     */
    private void getRegisterInfo(final String phone) {
        // The dialog is shown here only; getVerifyCode does not show it again before its own
        // request.
        Methods.showDialog(getActivity(),dialog);
        ServiceProvider.getRegisterInfo(phone, new INetResponse() {
            @Override
            public void response(INetRequest req, JsonValue obj) {
                if (obj instanceof JsonObject) {
                    JsonObject map = (JsonObject) obj;
                    // Only a JsonObject reply with no service error moves on to requesting the
                    // code. Any other reply just closes the dialog.
                    if (ServiceError.noError(map)) {
                        getVerifyCode(phone);
                    }
                }
                // Dismisses the dialog whatever the reply was, after any call to getVerifyCode has
                // been made.
                Methods.dismissDialog(getActivity(),dialog);
            }
        });
    }
}
