package com.dorvanor.android.app;

import com.dorvanor.android.AppDriver;

/**
 * The app's own application, pointed at the replacement server through the "set_ip" preference
 * before it starts, as a setting on this machine would. Each test is a new process: the event bus
 * drops the screens of earlier tests, which are never destroyed.
 */
public class TestTTApplication extends TTApplication {

    @Override
    public void onCreate() {
        try {
            java.lang.reflect.Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            // Clearing defaultInstance makes the next EventBus.getDefault() build a new bus.
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // Written before super.onCreate() so the app reads this address while starting, and
        // commit() makes it visible at once.
        getSharedPreferences("set_ip", MODE_PRIVATE).edit().putString("ip", AppDriver.serverUrl()).commit();
        super.onCreate();
    }
}
