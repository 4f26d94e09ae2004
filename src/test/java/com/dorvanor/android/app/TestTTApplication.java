package com.dorvanor.android.app;

import com.dorvanor.android.AppDriver;

/**
 * The app's own application, pointed at the replacement server through the "set_ip" preference
 * before it starts, as a setting on this machine would.
 */
public class TestTTApplication extends TTApplication {

    @Override
    public void onCreate() {
        getSharedPreferences("set_ip", MODE_PRIVATE).edit().putString("ip", AppDriver.serverUrl()).commit();
        super.onCreate();
    }
}
