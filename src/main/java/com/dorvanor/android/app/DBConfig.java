/*
 * Builds the ActiveAndroid database configuration with a per-user file name taken from manifest
 * metadata and the current user id.
 */
package com.dorvanor.android.app;

import android.content.Context;
import android.text.TextUtils;

import com.activeandroid.Configuration;
import com.activeandroid.util.ReflectionUtils;
import com.dorvanor.android.userinfo.UserInfo;

public class DBConfig  {

    private static final String TT_DB_NAME = "TT_DB_NAME";

    public static Configuration getDBConfiguration(Context context) {
        Configuration.Builder builder = new Configuration.Builder(context);
        builder.setDatabaseName(getDbName(context));
        return builder.create();
    }

    private static String getDbName(Context context) {
        String dbName = ReflectionUtils.getMetaData(context, TT_DB_NAME);
        if (TextUtils.isEmpty(dbName)) {
            dbName = "Application.db";
        }

        // A user id of 0 or less throws. Otherwise the id fills a format specifier in the name:
        // metadata "tt_%d.db" with user 42 gives "tt_42.db". The default "Application.db" has no
        // specifier, so the id is ignored.
        if (UserInfo.getInstance().getCurrentUserId() <= 0)
            throw new RuntimeException("teach_db_userid is null!");

        return String.format(dbName, UserInfo.getInstance().getCurrentUserId());
    }
}
