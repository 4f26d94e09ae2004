/*
 * Integer gender codes stored by UserInfoManager, which defaults to UNKNOWN.
 */
package com.dorvanor.android.userinfo;

/**
 *
 * 用户性别
 */
public class UserGenderCode {
    public static final int UNKNOWN = -1;
    public static final int GENTLEMAN = 0;
    public static final int LADY = 1;
    public static final int OTHER = 2;
}
