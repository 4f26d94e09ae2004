/*
 * Integer login states stored as the user status; LOGIN_FAILED shares -1 with UserInfo's unloaded
 * marker.
 */
package com.dorvanor.android.userinfo;

/**
 * 用户登录状态定义
 */
public class UserStatus {
    public static final String USER_STATUS = "user_status";

    public static final int LOGIN_SUCCESS = 0;
    public static final int LOGIN_FAILED = -1;
    public static final int LOGIN_AND_COMPLETED_INFO = 1;
}
