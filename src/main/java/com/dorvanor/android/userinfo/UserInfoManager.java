/*
 * Singleton store for the user's profile fields in a SharedPreferences file named user_info. Each
 * setter writes one key through a shared editor and commits immediately. Each getter reads the
 * same key with a fixed default. Keys are string resources resolved through
 * AppInfo.getAppContext(), so both the file and the key names depend on application contexts being
 * available. clearUserInfo writes the reset values back through the same setters.
 */
package com.dorvanor.android.userinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.dorvanor.android.R;
import com.dorvanor.android.app.TTApplication;
import com.dorvanor.android.utils.AppInfo;

/**
 * 用户个人信息存储单例
 */
public class UserInfoManager {
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;

    private static class UserInfoManagerHolder {
        private final static UserInfoManager instance = new UserInfoManager();
    }

    public static UserInfoManager getInstance() {
        return UserInfoManagerHolder.instance;
    }

    /**
     * Runs on the first getInstance call and initializes from TTApplication.getContext().
     */
    private UserInfoManager() {
        init(TTApplication.getContext());
    }

    /**
     * A null context keeps the previous mContext, so the first call, from the constructor, needs a
     * non-null one or getSharedPreferences throws a NullPointerException. Calling again rebinds
     * both the preferences and the editor.
     */
    public void init(Context context) {
        if (context != null) {
            mContext = context.getApplicationContext();
        }
        int mode = Context.MODE_PRIVATE;
        // Above FROYO (API 8), MODE_MULTI_PROCESS is requested so the file is checked for changes
        // made by other processes; earlier versions open it MODE_PRIVATE.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            mode = Context.MODE_MULTI_PROCESS;
        }
        mSharedPreferences = mContext.getSharedPreferences("user_info", mode);
        // One editor is kept and reused by every setter; commit() writes synchronously and returns
        // whether it succeeded, and these setters ignore that result.
        mEditor = mSharedPreferences.edit();
    }

    /**
     * A missing user id reads as 0, the same value clearUserInfo writes.
     */
    public void setUserId(long userId) {
        mEditor.putLong(AppInfo.getAppContext().getString(R.string.user_id), userId).commit();
    }

    public long getUserId() {
        return mSharedPreferences.getLong(AppInfo.getAppContext().getString(R.string.user_id), 0L);
    }

    public void setOrganizationId(long organizationId) {
        mEditor.putLong(AppInfo.getAppContext().getString(R.string.organization_id), organizationId).commit();
    }

    public long getOrganizationId() {
        // A missing organization id reads as -1, unlike the user id's 0, and clearUserInfo never
        // resets it.
        return mSharedPreferences.getLong(AppInfo.getAppContext().getString(R.string.organization_id), -1L);
    }

    public void setUserPhone(String phone) {
        mEditor.putString(AppInfo.getAppContext().getString(R.string.user_phone), phone).commit();
    }

    public String getUserPhone() {
        return mSharedPreferences.getString(AppInfo.getAppContext().getString(R.string.user_phone), "");
    }

    public void setUserTicket(String ticket) {
        mEditor.putString(AppInfo.getAppContext().getString(R.string.user_ticket), ticket).commit();
    }

    public String getUserTicket() {
        return mSharedPreferences.getString(AppInfo.getAppContext().getString(R.string.user_ticket), "");
    }

    public void setUserSecret(String userSecret) {
        mEditor.putString(AppInfo.getAppContext().getString(R.string.user_secret), userSecret).commit();
    }

    public String getUserSecret() {
        return mSharedPreferences.getString(AppInfo.getAppContext().getString(R.string.user_secret), "");
    }

    public void setUserStatus(int userStatus) {
        mEditor.putInt(AppInfo.getAppContext().getString(R.string.user_status), userStatus).commit();
    }

    public int getUserStatus() {
        // Defaults to -1, which equals UserStatus.LOGIN_FAILED and is also the "not loaded" marker
        // UserInfo uses.
        return mSharedPreferences.getInt(AppInfo.getAppContext().getString(R.string.user_status), -1);
    }

    public void setUserGender(int userGender) {
        mEditor.putInt(AppInfo.getAppContext().getString(R.string.user_gender), userGender).commit();
    }

    public int getUserGender() {
        // A missing gender reads as UserGenderCode.UNKNOWN, matching what clearUserInfo writes.
        return mSharedPreferences.getInt(AppInfo.getAppContext().getString(R.string.user_gender), UserGenderCode.UNKNOWN);
    }

    public void setUserName(String userName) {
        mEditor.putString(AppInfo.getAppContext().getString(R.string.user_name), userName).commit();
    }

    public String getUserName() {
        return mSharedPreferences.getString(AppInfo.getAppContext().getString(R.string.user_name), "");
    }

    public void setUserInviteCode(String userInviteCode) {
        mEditor.putString(AppInfo.getAppContext().getString(R.string.user_invite_code), userInviteCode).commit();
    }

    public String getUserInviteCode() {
        return mSharedPreferences.getString(AppInfo.getAppContext().getString(R.string.user_invite_code), "");
    }

    public void setUserMainUrl(String url) {
        mEditor.putString(AppInfo.getAppContext().getString(R.string.user_main_url), url).commit();
    }

    public String getUserMainUrl() {
        return mSharedPreferences.getString(AppInfo.getAppContext().getString(R.string.user_main_url), "");
    }

    public void setUserXlargeUrl(String url) {
        mEditor.putString(AppInfo.getAppContext().getString(R.string.user_xlarge_url), url).commit();
    }

    public String getUserXlargeUrl() {
        return mSharedPreferences.getString(AppInfo.getAppContext().getString(R.string.user_xlarge_url), "");
    }

    public void setUserLargeUrl(String url) {
        mEditor.putString(AppInfo.getAppContext().getString(R.string.user_large_url), url).commit();
    }

    public String getUserLargeUrl() {
        return mSharedPreferences.getString(AppInfo.getAppContext().getString(R.string.user_large_url), "");
    }

    public void setUserHeadUrl(String url) {
        mEditor.putString(AppInfo.getAppContext().getString(R.string.user_head_url), url).commit();
    }

    public String getUserHeadUrl() {
        return mSharedPreferences.getString(AppInfo.getAppContext().getString(R.string.user_head_url), "");
    }

    public void setUserTinyUrl(String url) {
        mEditor.putString(AppInfo.getAppContext().getString(R.string.user_tiny_url), url).commit();
    }

    public String getUserTinyUrl() {
        return mSharedPreferences.getString(AppInfo.getAppContext().getString(R.string.user_tiny_url), "");
    }

    public void setTeachAddress(String address) {
        mEditor.putString(AppInfo.getAppContext().getString(R.string.user_teach_address), address).commit();
    }

    public String getTeachAddress() {
        return mSharedPreferences.getString(AppInfo.getAppContext().getString(R.string.user_teach_address), "");
    }

    public void setPayCodeHasSet(int hasSet) {
        mEditor.putInt(AppInfo.getAppContext().getString(R.string.user_pay_code_set), hasSet).commit();
    }

    public int getPayCodeHasSet() {
        // A missing value reads as UserInfo.PAY_CODE_NOT_SET, which is 0.
        return mSharedPreferences.getInt(AppInfo.getAppContext().getString(R.string.user_pay_code_set), UserInfo.PAY_CODE_NOT_SET);
    }

    public void setUserSignature(String signature) {
        mEditor.putString(AppInfo.getAppContext().getString(R.string.user_signature), signature).commit();
    }

    public String getUserSignature() {
        return mSharedPreferences.getString(AppInfo.getAppContext().getString(R.string.user_signature), "");
    }


    public void setUserInfoComplete(int userInfoComplete) {
        mEditor.putInt(AppInfo.getAppContext().getString(R.string.user_info_complete), userInfoComplete).commit();
    }

    public int getUserInfoComplete() {
        // Defaults to 0, and clearUserInfo does not touch this key.
        return mSharedPreferences.getInt(AppInfo.getAppContext().getString(R.string.user_info_complete), 0);
    }

    /**
     * Resets sixteen keys, each with its own commit, so this makes sixteen separate synchronous
     * writes; the organization id and the info-complete flag keep their values.
     */
    public void clearUserInfo() {
        setUserId(0);
        setUserPhone("");
        setUserTicket("");
        setUserStatus(-1);
        setUserGender(UserGenderCode.UNKNOWN);
        setUserName("");
        setUserSignature("");
        setUserMainUrl("");
        setUserXlargeUrl("");
        setUserLargeUrl("");
        setUserHeadUrl("");
        setUserTinyUrl("");
        setTeachAddress("");
        setUserSecret("");
        setUserInviteCode("");
        setPayCodeHasSet(UserInfo.PAY_CODE_NOT_SET);
    }

}
