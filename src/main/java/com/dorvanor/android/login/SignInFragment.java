/*
 * Sign-in screen: the login button validates phone and password locally, then sends them through
 * ServiceProvider.login while a loading dialog shows. A successful reply with a data object stores
 * the phone, password, user id and token in UserInfo and ends in loginFinished, which either
 * returns RESULT_OK to the caller or opens the home activity. Registering from here opens
 * RegisterFragment for a result, and a RESULT_OK from it finishes the same way as a login. The
 * fragment also supplies its own title bar views through ITitleBar.
 */
package com.dorvanor.android.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import com.dorvanor.android.R;
import com.dorvanor.android.activity.FirstActivity;
import com.dorvanor.android.activity.TerminalActivity;
import com.dorvanor.android.app.TTApplication;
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

/**
 * 登录界面
 */
public class SignInFragment extends Fragment implements ITitleBar {

    /**
     * Request code matched in onActivityResult to tell the register screen's result apart from any
     * other.
     */
    private static final int REGISTER_REQUEST_CODE = 0xabcb;

    @InjectView(R.id.fragment_tb)
    TitleBar mSignInTb;
    @InjectView(R.id.login_phone_et)
    EditText mPhoneEt;
    @InjectView(R.id.login_password_et)
    EditText mPasswordEt;

    /**
     * Six to twelve ASCII letters or digits; for example abc123 passes, while abc12 and abc-1234
     * fail.
     */
    private String passwordFormat = "^[0-9A-Za-z]{6,12}$";
    private Dialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_signin, null);
        ButterKnife.inject(this, rootView);
        mSignInTb.setTitleBarListener(this);
        // Built with each new view and shown only while a login request is pending.
        dialog = Methods.createLoadingDialog(getActivity(), getResources().getString(R.string.login_waiting));
        return rootView;
    }

    @OnClick(R.id.login_tv)
    protected void clickLogin() {
        Methods.hideSoftInputMethods(getActivity().getCurrentFocus());
        // The phone is trimmed, but the password is checked and sent exactly as typed, so
        // surrounding spaces fail the pattern.
        final String phone = mPhoneEt.getText().toString().trim();
        final String password = mPasswordEt.getText().toString();
        // Same checks, in the same order, as the register screen.
        if (TextUtils.isEmpty(phone)) {
            Methods.showToast(getResources().getString(R.string.register_phone_no_null), true, true);
        } else if (!Methods.validatePhone(phone)) {
            Methods.showToast(getResources().getString(R.string.wrong_phone), true, true);
        } else if (TextUtils.isEmpty(password)) {
            Methods.showToast(getResources().getString(R.string.register_password_no_null), true, true);
        } else if (!password.matches(passwordFormat)) {
            Methods.showToast(getResources().getString(R.string.pwd_wrong_eight), true, true);
        } else {
            login(phone, password);
        }
    }

    @OnClick(R.id.forget_password_tv)
    protected void clickForgetPassword() {
        TerminalActivity.showFragment(getActivity(), ForgetPasswordFragment.class, null);
    }

    @OnClick(R.id.register_tv)
    protected void clickRegister() {
        RegisterFragment.fromLogin = true;
        // Started for a result with this fragment as the receiver, so onActivityResult below gets
        // REGISTER_REQUEST_CODE back.
        TerminalActivity.showFragmentForResult(this, RegisterFragment.class, null, REGISTER_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REGISTER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            loginFinished();
        } else {
            // Other request codes and a cancelled registration get the default handling and leave
            // the screen open.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void login(final String phone, final String password) {
        Methods.showDialog(getActivity(), dialog);
        ServiceProvider.login(phone, password, 1, new INetResponse() {
            @Override
            public void response(INetRequest req, JsonValue obj) {
                // Dismissed on every reply before it is checked; a reply that is not a JsonObject,
                // reports a service error or lacks data leaves the user on this screen.
                Methods.dismissDialog(getActivity(), dialog);
                if (obj instanceof JsonObject) {
                    JsonObject map = (JsonObject) obj;
                    if (ServiceError.noError(map)) {
                        JsonObject realData = map.getJsonObject("data");
                        if (realData != null) {
                            // Stored the same way as after registering.
                            UserInfo.getInstance().setCurrentPhone(phone);
                            UserInfo.getInstance().setCurrentPassword(password);
                            // getNum gives 0 when userId is absent and throws if it arrives as a
                            // string.
                            UserInfo.getInstance().setCurrentUserId(realData.getNum("userId"));
                            UserInfo.getInstance().setCurrentTicket(realData.getString("token"));
                            UserInfo.getInstance().setCurrentUserStatus(0);
                            UserInfo.getInstance().setCurrentIsLogin(true);
                            // Every field above is set before login is called on the shared
                            // instance.
                            UserInfo.getInstance().login(TTApplication.getContext());
                            // The reply may arrive after the user has left; the fields are still
                            // stored, but the activity is finished only when
                            // Methods.isFragmentAviable accepts this fragment.
                            if (Methods.isFragmentAviable(SignInFragment.this)) {
                                loginFinished();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Opened for a result (LoginManager), the caller gets RESULT_OK; otherwise home opens.
     */
    private void loginFinished() {
        if (getArguments() != null) {
            Intent data = new Intent();
            data.putExtra(LoginManager.IS_LOGIN, true);
            // The IS_LOGIN extra, set to true, goes back to the caller with RESULT_OK.
            getActivity().setResult(Activity.RESULT_OK, data);
        } else {
            FirstActivity.openFirstActivity(getActivity());
        }
        // Finishes in both branches, so the sign-in screen never stays behind the home screen or
        // the caller.
        getActivity().finish();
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
        ImageView leftView = TitleBarUtils.getLeftBackView(c);
        // The back arrow finishes the whole activity rather than popping a fragment.
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        return leftView;
    }

    @Override
    public View getMiddleView(Context c, ViewGroup parentView) {
        TextView middleView = TitleBarUtils.getTitleView(c);
        middleView.setText("登录");
        return middleView;
    }

    @Override
    public View getRightView(Context c, ViewGroup parentView) {
        return null;
    }

    @Override
    public void postTitleBar(ViewGroup titleBar) {

    }
}
