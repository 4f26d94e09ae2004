/*
 * Process-wide singleton holding the current user's session fields in memory. Phone, ticket and
 * status are written through to UserInfoManager storage. They are read back lazily when the
 * in-memory value is empty or -1; the other fields live only in memory. logout stops HTTP work,
 * cancels notifications, marks the login setting false, clears memory and storage, then restores
 * the default secret key.
 */
package com.dorvanor.android.userinfo;

import android.content.Context;
import android.text.TextUtils;

import com.dorvanor.android.R;
import com.dorvanor.android.net.http.HttpProviderWrapper;
import com.dorvanor.android.utils.AppInfo;
import com.dorvanor.android.utils.NotificationHelper;
import com.dorvanor.android.utils.SettingManager;

/**
 * 用户信息单例
 */
public class UserInfo {
    public static final int PAY_CODE_NOT_SET = 0;
    /**
     * Default secret key, read from the app's string resources when the class loads, so
     * AppInfo.getAppContext() must already return a context by then.
     */
    private static final String concreteSecretKey = AppInfo.getAppContext().getString(R.string.secretkey);

    private String account = ""; // 用户注册账号

    private UserInfo() {
    }

    /**
     * The holder defers creating the instance until getInstance first runs, and class
     * initialization guarantees it is created once.
     */
    private static class UserInfoHolder {
        private static final UserInfo INSTANCE = new UserInfo();
    }

    public static UserInfo getInstance() {
        return UserInfoHolder.INSTANCE;
    }

    /**
     * 用户是否已登录（此方法与getCurrentUserStatus() == 0等价）
     */
    public boolean isLogin() {
        // Reads status, not the isLogIn field, so setCurrentIsLogin does not change this result.
        return getCurrentUserStatus() == UserStatus.LOGIN_SUCCESS;
    }


    public void setCurrentIsLogin(boolean isLogin) {
        this.isLogIn = isLogin;
    }


    public long getCurrentUserId() {
        return userId;
    }

    public void setCurrentUserId(long uid) {
        this.userId = uid;
    }

    public String getUniqKey() {
        return uniqKey;
    }

    public void setCurrentAccount(String account) {
        this.account = account;
    }


    public String getCurrentAccount() {
        return account;
    }

    private String password = ""; // 用户密码

    public void setCurrentPassword(String password) {
        this.password = password;
    }

    public String getCurrentPassword() {
        return password;
    }

    private long userId = 0L;
    private boolean isLogIn = false; // 用户是否登录

    private long loginTime = 0L;

    private String uniqKey = "";

    private String ticket = "";

    public long getLoginInfoTime() {
        return loginTime;
    }

    public void setLoginInfoTime(long lastTime) {
        this.loginTime = lastTime;
    }

    private String userSecretkey = concreteSecretKey;

    public void setCurrentSecretKey(String secretkey) {
        userSecretkey = secretkey;
    }

    public String getCurrentSecretkey() {
        return userSecretkey;
    }


    public String getCurrentConcreteSecretKey() {
        return concreteSecretKey;
    }

    private String phone = "";

    public void setCurrentPhone(String phone) {
        UserInfoManager.getInstance().setUserPhone(phone);
        this.phone = phone;
    }

    /**
     * While the cached phone is empty, every call reads storage again until a non-empty value
     * turns up.
     */
    public String getCurrentPhone() {
        if (TextUtils.isEmpty(phone)) {
            phone = UserInfoManager.getInstance().getUserPhone();
        }
        return phone;
    }

    public String getCurrentTicket() {
        if (TextUtils.isEmpty(ticket)) {
            ticket = UserInfoManager.getInstance().getUserTicket();
        }
        return ticket;
    }

    public void setCurrentTicket(String ticket) {
        UserInfoManager.getInstance().setUserTicket(ticket);
        this.ticket = ticket;
    }

    /**
     * 用户状态，见{@link UserStatus}；-1时从本地存储读取
     */
    private int status = -1;

    /**
     * 获取用户状态，见{@link UserStatus}
     */
    public int getCurrentUserStatus() {
        // -1 doubles as "not loaded": the stored status is read and cached. Storage also defaults
        // to -1, so a user with no saved status reads storage on every call.
        if (status == -1) {
            status = UserInfoManager.getInstance().getUserStatus();
        }
        return status;
    }

    /**
     * 设置用户状态
     */
    public void setCurrentUserStatus(int status) {
        UserInfoManager.getInstance().setUserStatus(status);
        this.status = status;
    }


    private void resetSecretKey() {
        userSecretkey = concreteSecretKey;
    }


    public String getTicket() {
        return ticket;
    }

    /**
     * Unlike setCurrentTicket, this changes only memory and leaves the stored ticket as it was; if
     * this sets it empty, getCurrentTicket reloads the stored one.
     */
    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public void clearUserInfo() {
        UserInfoManager.getInstance().clearUserInfo();
        userId = 0;
        account = "";
        password = "";
        uniqKey = "";
        ticket = "";
        // The key is emptied here; logout follows with resetSecretKey to restore the default,
        // while a direct call leaves it empty.
        userSecretkey = "";
        loginTime = 0;
        isLogIn = false;
        // Back to -1 so the next status read goes to storage, which UserInfoManager.clearUserInfo
        // has just reset to -1 as well.
        status = -1;
    }

    public void login(Context context) {

    }

    public void logout(Context context) {
        HttpProviderWrapper.getInstance().stop();
        new NotificationHelper(context).cancelAll();
        SettingManager.getInstance().setLoginState(false);
        clearUserInfo();
        resetSecretKey();
    }


}
