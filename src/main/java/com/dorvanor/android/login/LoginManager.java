/*
 * Starts the sign-in screen for a Fragment or an Activity, but only while UserInfo reports no
 * logged-in user. Each path puts the complete-info flag in a Bundle and opens SignInFragment
 * through TerminalActivity for a result under LOGIN_REQUEST_CODE. The one-argument overloads pass
 * false for the flag.
 */
package com.dorvanor.android.login;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dorvanor.android.activity.TerminalActivity;
import com.dorvanor.android.userinfo.UserInfo;

/**
 * 
 * 登录管理类
 *
 */
public class LoginManager {

    public static final int LOGIN_REQUEST_CODE = 0xabca;
    public static final String IS_LOGIN    		= "isLogin";

    /**
     * Holder idiom: the JVM creates INSTANCE when getInstance first touches this class, so
     * creation is lazy and happens only once.
     */
    private static class LoginManagerHolder {
        private static final LoginManager INSTANCE = new LoginManager();
    }

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return LoginManagerHolder.INSTANCE;
    }
    
    public void startLoginIntent(Fragment fragment) {
        startLoginIntent(fragment, false);
    }
    
    public void startLoginIntent(Activity activity) {
        startLoginIntent(activity, false);
    }

    /**
     * 跳转登录页面
     *
     * @param isNeedCompleteUserInfo 是否需要注册完用户信息
     */
    public void startLoginIntent(Fragment fragment, boolean isNeedCompleteUserInfo) {
		// When a user is already logged in, nothing is launched and the caller never gets a result
		// under LOGIN_REQUEST_CODE.
		if(!UserInfo.getInstance().isLogin()){
			Bundle args = new Bundle();
			args.putBoolean("args_need_complete_user_info", isNeedCompleteUserInfo);
			TerminalActivity.showFragmentForResult(fragment, SignInFragment.class, args, LOGIN_REQUEST_CODE);
		}
    }
    
    /**
     * 跳转登录页面
     *
     * @param isNeedCompleteUserInfo 是否需要注册完用户信息
     */
    public void startLoginIntent(Activity activity, boolean isNeedCompleteUserInfo) {
    	if(!UserInfo.getInstance().isLogin()){
    		Bundle args = new Bundle();
    		args.putBoolean("args_need_complete_user_info", isNeedCompleteUserInfo);
    		TerminalActivity.showFragmentForResult(activity, SignInFragment.class, args, LOGIN_REQUEST_CODE);
    	}
    }

}
