// Stand-in for ActiveAndroid's entry point: opens the app's SQLite database and runs transactions on it.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class ActiveAndroid {
    private ActiveAndroid() {
    }

    public static void initialize(Context context) {
        Cache.initialize(context);
    }

    public static void dispose() {
        Cache.dispose();
    }

    public static SQLiteDatabase getDatabase() {
        return Cache.openDatabase();
    }

    public static void beginTransaction() {
        Cache.openDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.openDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        Cache.openDatabase().endTransaction();
        // ActiveAndroid's endTransaction only ends the transaction; here the cached table info is
        // cleared as well.
        Cache.forgetTables();
    }

    public static void execSQL(String sql, Object... args) {
        Cache.openDatabase().execSQL(sql, args);
    }
}
