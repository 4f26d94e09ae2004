/*
 * Final step of phone registration: shows the number saved in UserInfo, accepts the verification
 * code and submits phone, password and code through registerByPhone. A clickable tail on the tip
 * text requests a new code through getVerifyCode. On a successful registration, the returned user
 * id and token are saved, the user is marked logged in, and CompleteStepOneFragment is opened for
 * a result. A RESULT_OK from that screen becomes the hosting activity's result before the activity
 * finishes. The "完成" button is made unclickable while a submission runs and is made clickable
 * again on each path that ends one.
 */
package com.dorvanor.android.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.TerminalActivity;
import com.dorvanor.android.app.TTApplication;
import com.dorvanor.android.completeinfo.CompleteStepOneFragment;
import com.dorvanor.android.json.JsonObject;
import com.dorvanor.android.json.JsonValue;
import com.dorvanor.android.net.INetRequest;
import com.dorvanor.android.net.INetResponse;
import com.dorvanor.android.net.http.HttpProviderWrapper;
import com.dorvanor.android.service.ServiceProvider;
import com.dorvanor.android.titlebar.ITitleBar;
import com.dorvanor.android.titlebar.TitleBar;
import com.dorvanor.android.titlebar.TitleBarUtils;
import com.dorvanor.android.userinfo.UserInfo;
import com.dorvanor.android.utils.CityDataHelper;
import com.dorvanor.android.utils.ClickUtil;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.ServiceError;
import com.dorvanor.android.view.NonLineClickSpan;

public class VerifyFragment extends Fragment implements ITitleBar {
    /**
     * Has the same value as RegisterFragment.VERIFY_REQUEST_CODE; here it only identifies the
     * result coming back from CompleteStepOneFragment.
     */
    public static final int COMPLETE_USER_INFO_REQUEST_CODE = 0xABCD;

    @InjectView(R.id.verify_tb)
    TitleBar mVerifyTb;
    @InjectView(R.id.verify_et)
    EditText mVerifyEt;
    @InjectView(R.id.verify_phone_tv)
    TextView mVerifyPhoneTv;
    @InjectView(R.id.verify_tip_tv)
    TextView mVerifyTipTv;
    /**
     * One loading dialog is shared by every request on this screen.
     */
    private Dialog dialog;
    /**
     * Assigned in getRightView rather than injected; both the cancel listener and the registration
     * reply use it.
     */
    TextView mNextTv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_verify, null);
        ButterKnife.inject(this, rootView);
        mVerifyTb.setTitleBarListener(this);
        dialog = Methods.createLoadingDialog(getActivity(), getResources().getString(R.string.register_progress));//loading框
        // Cancelling the dialog stops outstanding HTTP work through HttpProviderWrapper and
        // re-enables the button, so the user can submit again after backing out of a wait.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                HttpProviderWrapper.getInstance().stop();
                mNextTv.setClickable(true);
            }
        });
        // Shows the phone that RegisterFragment stored in UserInfo before opening this screen.
        mVerifyPhoneTv.setText(UserInfo.getInstance().getCurrentPhone());
        String verifyTip = getActivity().getResources().getString(R.string.verify_tip);
        String verifyTipResendVerify = getActivity().getResources().getString(R.string.verify_tip_resend_verify);
        SpannableStringBuilder builderTip = new SpannableStringBuilder(new StringBuilder(verifyTip).append(verifyTipResendVerify).toString());
        NonLineClickSpan nonLineClickSpan = new NonLineClickSpan(getActivity().getResources().getColor(R.color.color_3f94eb)) {
            @Override
            public void onClick(View widget) {
                // Resends to the phone held in UserInfo, not to the text shown in mVerifyPhoneTv.
                getVerifyCode(UserInfo.getInstance().getCurrentPhone());
            }
        };
        // Only the appended resend text is clickable. With a 10-character tip and a 4-character
        // link, the span covers indexes 10 to 14; EXCLUSIVE_EXCLUSIVE keeps text inserted at
        // either edge out of the span.
        builderTip.setSpan(nonLineClickSpan, verifyTip.length(), verifyTip.length() + verifyTipResendVerify.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mVerifyTipTv.setText(builderTip);
        //需要设置该属性，否则点击文字没有效果
        mVerifyTipTv.setMovementMethod(LinkMovementMethod.getInstance());
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case COMPLETE_USER_INFO_REQUEST_CODE:
                // A non-OK result leaves this screen open.
                if (resultCode == Activity.RESULT_OK) {
                    getActivity().setResult(Activity.RESULT_OK,data);
                    getActivity().finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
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
                // The back arrow finishes the hosting activity without setting a result.
                getActivity().finish();
            }
        });
        return leftView;
    }

    @Override
    public View getMiddleView(Context c, ViewGroup parentView) {
        TextView middleView = TitleBarUtils.getTitleView(c);
        middleView.setText("手机验证");
        return middleView;
    }

    @Override
    public View getRightView(Context c, ViewGroup parentView) {
        mNextTv= TitleBarUtils.getRightTextView(c, "完成");
        mNextTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that ClickUtil reports as a fast double click is ignored entirely.
                if (!ClickUtil.isFastDoubleClick()){

                    // Disabled before validation; each branch below that does not start a request
                    // re-enables it.
                    mNextTv.setClickable(false);
                    /**
                     * 隐藏软键盘
                     */
                    Methods.hideSoftInputMethods(getActivity().getCurrentFocus());

                    String verifyCode = mVerifyEt.getText().toString().trim();
                    // An empty code is rejected with a toast. A missing phone or password in
                    // UserInfo re-enables the button without any message.
                    if (TextUtils.isEmpty(verifyCode)) {
                        Methods.showToast(getResources().getString(R.string.verify_no_null), true,true);
                        mNextTv.setClickable(true);
                    } else if (!TextUtils.isEmpty(UserInfo.getInstance().getCurrentPhone()) && !TextUtils.isEmpty(UserInfo.getInstance().getCurrentPassword())) {
                        //调用注册接口
                        registerByPhone(UserInfo.getInstance().getCurrentPhone(), UserInfo.getInstance().getCurrentPassword(), verifyCode);
                    }else {
                        mNextTv.setClickable(true);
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
        Methods.showDialog(getActivity(), dialog);
        ServiceProvider.getVerifyCode(phone, new INetResponse() {
            @Override
            public void response(INetRequest req, final JsonValue obj) {
                // Closes the dialog before the reply is checked, so it also closes on error.
                Methods.dismissDialog(getActivity(), dialog);
                if (obj instanceof JsonObject) {
                    final JsonObject map = (JsonObject) obj;

                    if (ServiceError.noError(map)) {
                        Methods.isFragmentAviable(VerifyFragment.this);
                    }
                }
            }
        });
    }

    /**
     * 手机验证
     * @param phone
     * @param verifyCode 验证码
     */
    private void verifyCode(final String phone, final String password, final String verifyCode) {
        // Checks the code with the server before registering. On success it calls registerByPhone,
        // which shows the dialog again for that second request.
        Methods.showDialog(getActivity(), dialog);
        ServiceProvider.validateCode(phone, verifyCode, new INetResponse() {
            @Override
            public void response(INetRequest req, JsonValue obj) {
                Methods.dismissDialog(getActivity(), dialog);
                if (obj instanceof JsonObject) {
                    JsonObject map = (JsonObject) obj;
                    if (ServiceError.noError(map)) {
                        /**
                         * 注册接口使用
                         */
                        registerByPhone(phone, password, verifyCode);
                    }
                }
            }
        });
    }

    /**
     * 注册
     * @param phone
     * @param password
     * @param verifyCode 验证码
     */
    private void registerByPhone(final String phone, String password, String verifyCode) {
        // The dialog and the disabled button both cover this request; the reply closes the dialog
        // and re-enables the button.
        Methods.showDialog(getActivity(), dialog);
        ServiceProvider.registerByPhone(phone, password, verifyCode, new INetResponse() {
            @Override
            public void response(INetRequest req, JsonValue obj) {
                Methods.dismissDialog(getActivity(), dialog);
                if (obj instanceof JsonObject) {
                    JsonObject map = (JsonObject) obj;
                    if (ServiceError.noError(map)) {
                        // User data is read from the "data" object. Without it, nothing is stored
                        // and no screen opens, but the button is still re-enabled below.
                        JsonObject realData = map.getJsonObject("data");
                        if (realData != null) {
                            UserInfo.getInstance().setCurrentUserId(realData.getNum("userId"));
                            UserInfo.getInstance().setCurrentTicket(realData.getString("token"));
                            // Status 0 and the login flag are set before login is called with the
                            // application context.
                            UserInfo.getInstance().setCurrentUserStatus(0);
                            UserInfo.getInstance().setCurrentIsLogin(true);
                            UserInfo.getInstance().login(TTApplication.getContext());
                            // The next screen's result returns through onActivityResult under
                            // COMPLETE_USER_INFO_REQUEST_CODE, and city data is then initialised
                            // through CityDataHelper.
                            TerminalActivity.showFragmentForResult(VerifyFragment.this, CompleteStepOneFragment.class, null, COMPLETE_USER_INFO_REQUEST_CODE);
                            //初始化数据
                            CityDataHelper.getInstance().initAllCities();
                        }
                    }
                }

                // Runs for every reply, success or not, so the button is clickable again after any
                // response. The null check covers a title bar whose right view was never built.
                if (mNextTv != null){
                    mNextTv.setClickable(true);
                }

            }
        });
    }

}
