/*
 * Callback pair reporting whether a login attempt succeeded or failed.
 */
package com.dorvanor.android.login;

/**
 * 
 * 登录状态监听器
 *
 */
public interface LoginStatusListener {

    public void onLoginSuccess();

    public void onLoginFailed();

}
