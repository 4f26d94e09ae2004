/*
 * Stand-in for the Baidu map SDK initialiser (com.baidu.mapapi.SDKInitializer), which cannot be
 * had. Only the member the app calls (TTApplication.onCreate) exists. There is no map engine to
 * start: initialize only records the application context.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    private static volatile Context sContext;

    private SDKInitializer() {
    }

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }
}
