/*
 * Stand-in for ActiveAndroid's entry point (com.activeandroid.ActiveAndroid), which cannot be had.
 * A small replacement over the platform SQLiteDatabase for the members the app calls
 * (dao/event/BusinessDBEvent): beginTransaction, setTransactionSuccessful, endTransaction.
 * - The database is the file named by the most recently created Configuration, opened (and
 *   created if absent) with Context.openOrCreateDatabase on the first transaction. A new
 *   configuration closes the open database, so the next transaction opens the new file (the
 *   name is per user).
 * - No tables are created and no models are saved or loaded: the app makes no queries.
 * - A transaction before any Configuration was created throws IllegalStateException, as the real
 *   library fails when it was never initialised.
 * - Transactions follow SQLiteDatabase: per thread, ended without setTransactionSuccessful they
 *   roll back.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class ActiveAndroid {

    private static Configuration sConfiguration;
    private static SQLiteDatabase sDatabase;

    private ActiveAndroid() {
    }

    static synchronized void setConfiguration(Configuration configuration) {
        if (sDatabase != null) {
            sDatabase.close();
            sDatabase = null;
        }
        sConfiguration = configuration;
    }

    private static synchronized SQLiteDatabase getDatabase() {
        if (sDatabase == null) {
            if (sConfiguration == null) {
                throw new IllegalStateException("ActiveAndroid has no database configuration");
            }
            sDatabase = sConfiguration.getContext().openOrCreateDatabase(
                    sConfiguration.getDatabaseName(), Context.MODE_PRIVATE, null);
        }
        return sDatabase;
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
