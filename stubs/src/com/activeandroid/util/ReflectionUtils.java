/*
 * Stand-in for ActiveAndroid's reflection helpers (com.activeandroid.util.ReflectionUtils), which
 * cannot be had. Only getMetaData is called (app/DBConfig): it reads a <meta-data> value of the
 * application from the manifest, or null when there is none.
 */
package com.activeandroid.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                return (T) metaData.get(name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always found; no meta-data is the answer otherwise.
        }
        return null;
    }
}
