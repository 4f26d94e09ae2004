/*
 * Stand-in for the JPush SDK entry point (cn.jpush.android.api.JPushInterface), which cannot be
 * had. Only the members the app calls (TTApplication.onCreate) exist. There is no push service on
 * this device: init only records that it was called, setDebugMode only records the flag.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    private static volatile boolean sInitialized = false;
    private static volatile boolean sDebugMode = false;

    private JPushInterface() {
    }

    /** Records that push was initialised; no connection is made. */
    public static void init(Context context) {
        sInitialized = true;
    }

    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }
}
