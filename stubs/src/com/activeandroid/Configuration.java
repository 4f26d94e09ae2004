/*
 * Stand-in for ActiveAndroid's database configuration (com.activeandroid.Configuration), which
 * cannot be had. Only the builder the app calls (app/DBConfig) exists: a context and a database
 * file name. The app never calls ActiveAndroid.initialize, so create() also makes the new
 * configuration the one ActiveAndroid's transactions use (see ActiveAndroid).
 */
package com.activeandroid;

import android.content.Context;

public class Configuration {

    private final Context mContext;
    private final String mDatabaseName;

    private Configuration(Context context, String databaseName) {
        mContext = context;
        mDatabaseName = databaseName;
    }

    Context getContext() {
        return mContext;
    }

    String getDatabaseName() {
        return mDatabaseName;
    }

    public static class Builder {

        private final Context mContext;
        /**
         * With no name set this default is used as is; ActiveAndroid would first look for the
         * AA_DB_NAME meta-data in the manifest.
         */
        private String mDatabaseName = "Application.db";

        public Builder(Context context) {
            mContext = context.getApplicationContext();
        }

        public Builder setDatabaseName(String databaseName) {
            mDatabaseName = databaseName;
            return this;
        }

        public Configuration create() {
            Configuration configuration = new Configuration(mContext, mDatabaseName);
            ActiveAndroid.setConfiguration(configuration);
            return configuration;
        }
    }
}
