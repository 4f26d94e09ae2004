package com.dorvanor.android;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Signature-level permission string used by the push library; it must match the package
         * name declared in the app manifest.
         */
        public static final String JPUSH_MESSAGE="com.dorvanor.android.permission.JPUSH_MESSAGE";
    }
}
