/*
 * Runs the second step of a password reset: it reads the phone number from the fragment arguments,
 * collects the SMS code and a new password twice, checks them locally, and sends the reset
 * request. The title bar is built through the ITitleBar callbacks, and its right "完成" view starts
 * the submit flow. One loading dialog and the clickability of that right view are shared by every
 * request path. Cancelling the dialog stops HTTP work, and a finished findPassword response makes
 * the button clickable again. A successful reset returns RESULT_OK to the host activity and closes
 * it.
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
import com.dorvanor.android.utils.ClickUtil;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.ServiceError;
import com.dorvanor.android.view.EditTextWithClearButton;
import com.dorvanor.android.view.NonLineClickSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * @description 忘记密码验证码界面
 *
 */
public class ForgetPasswordVerifyFragment extends Fragment implements
		ITitleBar {

	/**
	 * Argument key whose value becomes registerPhone, the phone number sent with the reset
	 * request; the phone shown on screen comes from UserInfo instead.
	 */
	public static final String ARGS_PHONE = "phone";
	/**
	 * Request code matched in onActivityResult; only a RESULT_OK carrying this code is forwarded
	 * to the host activity.
	 */
	public static final int COMPLETE_USER_INFO_REQUEST_CODE = 0xabcd;
	
	@InjectView(R.id.verify_tb)
	TitleBar mVerifyTb;

	@InjectView(R.id.verify_tip_tv)
	TextView mVerifyTipTv;
	
	@InjectView(R.id.verify_phone_tv)
	TextView mVerifyPhoneTv;
	
	@InjectView(R.id.verify_et)
	EditText mVerifyEt;
	
	/**
	 * Not injected by ButterKnife; getRightView creates it, so it stays null until the title bar
	 * asks for its right view.
	 */
	TextView mNextTv;
	private String registerPhone;
    /**
     * Loading dialog reused by getVerifyCode, verifyCode and findPassword; each shows it before
     * its request and dismisses it in the response.
     */
    private Dialog dialog;
    
	@InjectView(R.id.password)
	EditTextWithClearButton password;
	
	@InjectView(R.id.password_verify)
	EditTextWithClearButton passwordVerify;
	
	/**
	 * Accepts 6 to 12 ASCII letters or digits only: "abc123" passes, while "abc12" (five
	 * characters) and "abc_123" (underscore) fail.
	 */
	private String passwordFormat = "^[0-9A-Za-z]{6,12}$";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_find_password_verify, null);

		ButterKnife.inject(this, rootView);

		// Arguments are optional; without them registerPhone stays null and is passed as null to
		// findPassword.
		if(getArguments() != null){
			registerPhone = getArguments().getString(ARGS_PHONE);
		}
		mVerifyTb.setTitleBarListener(this);
		
		dialog = Methods.createLoadingDialog(getActivity(), "");
        // Cancelling the loading dialog aborts the HTTP provider's work and re-enables the submit
        // view that the click handler disabled.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                HttpProviderWrapper.getInstance().stop();
                mNextTv.setClickable(true);
            }
        });
        
		mVerifyPhoneTv.setText(UserInfo.getInstance().getCurrentPhone());
		
		String verifyTip = getActivity().getResources().getString(R.string.verify_tip);
		String verifyTipResendVerify = getActivity().getResources().getString(R.string.verify_tip_resend_verify);
		// Tip text and resend text are joined into one string so that only the trailing resend
		// part can be made clickable.
		SpannableStringBuilder builderTip = new SpannableStringBuilder(verifyTip
				+ verifyTipResendVerify);
		NonLineClickSpan nonLineClickSpan = new NonLineClickSpan(getActivity()
				.getResources().getColor(R.color.color_3f94eb)) {
			@Override
			public void onClick(View widget) {
				getVerifyCode(UserInfo.getInstance().getCurrentPhone());
			}
		};
			
		// The span covers exactly the appended resend text; with a 10-char tip and a 4-char resend
		// string it spans [10, 14). EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside
		// the span.
		builderTip.setSpan(nonLineClickSpan, verifyTip.length(),
				verifyTip.length() + verifyTipResendVerify.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mVerifyTipTv.setText(builderTip);
		// Without LinkMovementMethod the TextView would not route taps to the click span, so
		// resending would never fire.
		mVerifyTipTv.setMovementMethod(LinkMovementMethod.getInstance());
		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_OK from the complete-info screen is passed up with its data, and this screen
		// closes; any other result under that code is ignored.
		switch (requestCode) {
			case COMPLETE_USER_INFO_REQUEST_CODE:
				if (resultCode == Activity.RESULT_OK) {
					getActivity().setResult(Activity.RESULT_OK, data);
					getActivity().finish();
				}
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void preTitleBar(ViewGroup titleBar) {

	}

	@Override
	public View getLeftView(Context c, ViewGroup parentView) {
		// The back arrow only finishes the host activity, with no result set.
		ImageView leftView = TitleBarUtils.getLeftBackView(c);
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
        middleView.setText("手机验证");
		return middleView;
	}

	@Override
	public View getRightView(Context c, ViewGroup parentView) {
		mNextTv = TitleBarUtils.getRightTextView(c, "完成");
		mNextTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Drops a second tap that arrives too soon after the first, so one press sends at
				// most one request.
				if (ClickUtil.isFastDoubleClick()) {
					return;
				}
                Methods.hideSoftInputMethods(getActivity().getCurrentFocus());
				String verifyCode = mVerifyEt.getText().toString().trim();
				String passwordFirst = password.getText().toString().trim();
				String passwordCheck = passwordVerify.getText().toString();

				// Checks run in order and stop at the first failure: empty code, then empty
				// password, then the format rule, then a mismatch with the confirmation field.
				if(TextUtils.isEmpty(verifyCode)){
					 Methods.showToast(getResources().getString(R.string.verify_no_null), true, true);
					 return;
				}else if (TextUtils.isEmpty(passwordFirst)) {
		            Methods.showToast(getResources().getString(R.string.register_password_no_null), true, true);
		            return;
		        }else{
		        	Pattern p=Pattern.compile(passwordFormat);
					Matcher m=p.matcher(passwordFirst);
					// find() on a pattern anchored with ^ and $ succeeds only when the whole
					// password matches.
					if(!m.find()){
			            Methods.showToast(getResources().getString(R.string.pwd_wrong_eight), true, true);
						return;
					}
		        }
				if (!TextUtils.isEmpty(passwordFirst) && !passwordFirst.equals(passwordCheck)) {
		            Methods.showToast(getResources().getString(R.string.input_new_password_wrong_text), true, true);
		            return;
		        }

                // Disabled until findPassword's response or a dialog cancel re-enables it.
                mNextTv.setClickable(false);

		        // The click goes straight to findPassword; the reset request itself carries the
		        // code to the server.
		        findPassword(registerPhone, passwordFirst ,verifyCode);
			}
		});
		return mNextTv;
	}

	@Override
	public void postTitleBar(ViewGroup titleBar) {

	}
	
	/**
	 * Shows the dialog and requests a new code for the given phone; the response only closes the
	 * dialog and leads to no other visible change.
	 */
	private void getVerifyCode(String phone){
        Methods.showDialog(getActivity(), dialog);
		ServiceProvider.getVerifyCode(phone, new INetResponse() {

            @Override
            public void response(INetRequest req, JsonValue obj) {
                Methods.dismissDialog(getActivity(), dialog);
                if (obj instanceof JsonObject) {
                    JsonObject map = (JsonObject) obj;
                    if (ServiceError.noError(map)) {
						if (Methods.isFragmentAviable(ForgetPasswordVerifyFragment.this)) {
								return;
						}
					
                    }
                }
            }
        });
	}
	
	/**
	 * Chains two requests: the code is checked with validateCode first, and findPassword runs only
	 * when that response reports no error.
	 */
	private void verifyCode(final String phone, final String password ,final String verifyCode){
        Methods.showDialog(getActivity(), dialog);
		ServiceProvider.validateCode(phone, verifyCode, new INetResponse() {

            @Override
            public void response(INetRequest req, JsonValue obj) {
                Methods.dismissDialog(getActivity(), dialog);
                if (obj instanceof JsonObject) {
                    JsonObject map = (JsonObject) obj;
                    if (ServiceError.noError(map)) {
                    	findPassword(phone, password, verifyCode);
                    }
                }
            }
        });
	}
	
	/**
	 * Parameters arrive as (phone, password, code), but ServiceProvider.findPassword takes (phone,
	 * code, password), so keep this order when editing the call.
	 */
	private void findPassword(String phone , String password , String verifyCode){
        Methods.showDialog(getActivity(), dialog);
		ServiceProvider.findPassword(phone, verifyCode,password , new INetResponse() {

            @Override
            public void response(INetRequest req, JsonValue obj) {
                Methods.dismissDialog(getActivity(), dialog);
                if (obj instanceof JsonObject) {
                    JsonObject map = (JsonObject) obj;
                    if (ServiceError.noError(map)) {
                    	Methods.showToast("找回密码成功");
                    	// After a success toast, a detached fragment returns here without setting
                    	// a result and without re-enabling the button.
                    	if (getActivity() == null) return;
                    	getActivity().setResult(Activity.RESULT_OK , new Intent());
                    	getActivity().finish();
                    }

                }
                // Runs for error responses and non-object replies too, so a failed reset lets the
                // user submit again.
                if (mNextTv != null) {
                    mNextTv.setClickable(true);
                }

            }
        });
	}
	
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the injected view references so that a destroyed view is not kept alive.
        ButterKnife.reset(this);
    }
}
