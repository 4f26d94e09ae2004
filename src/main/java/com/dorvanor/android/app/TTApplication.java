/*
 * Application entry point. onCreate stores the instance and a main-looper Handler in static
 * fields, then initialises AppConfig, AppInfo, HttpManager, the Baidu Map SDK, ServiceProvider and
 * JPush in that order.
 */
package com.dorvanor.android.app;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.meltavex.newnet.HttpManager;
import com.dorvanor.android.service.ServiceProvider;
import com.dorvanor.android.utils.AppInfo;

public class TTApplication extends Application {

    private static Application mContext;
    public static boolean welcomePageShowed = false;
    private static Handler mApplicationHandler=null;
    @Override
    public void onCreate() {
        super.onCreate();
        // getContext returns null until this line has run, and getApplicationHandler returns null
        // until the handler below is created.
        mContext = this;

        // The null check creates the handler only once per process, even if onCreate runs again.
        if(mApplicationHandler==null)
        {
            mApplicationHandler = new Handler(Looper.getMainLooper());
        }
        AppConfig.init(this);
        AppInfo.initApp(this, AppConfig.isDebug());
        HttpManager.getInstance();
        HttpManager.initContext(this);

        SDKInitializer.initialize(this);
        ServiceProvider.init(this);
        JPushInterface.init(this);
        JPushInterface.setDebugMode(true);

    }

    public static Application getContext(){
        return mContext;
    }

    public static Handler getApplicationHandler()
    {
        return mApplicationHandler;
    }
}
