// Stand-in for ActiveAndroid's Cache: holds the application context, the open database and each model's table info.
package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Cache {
    private static Context sContext;
    private static volatile SQLiteDatabase sDatabase;
    private static final Map<Class<?>, TableInfo> sTables = new ConcurrentHashMap<>();

    private Cache() {
    }

    static synchronized void initialize(Context context) {
        if (sDatabase != null) {
            return;
        }
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String name = "Application.db";
        try {
            ApplicationInfo info = sContext.getPackageManager().getApplicationInfo(sContext.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.getString("AA_DB_NAME") != null) {
                name = info.metaData.getString("AA_DB_NAME");
            }
        } catch (Exception ignored) {
        }
        // ActiveAndroid also reads AA_DB_VERSION, runs migrations and creates every model's table
        // when the database is new; this stub only opens the database, and each table is made by
        // getTableInfo on first use.
        sDatabase = sContext.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
    }

    static synchronized void dispose() {
        if (sDatabase != null) {
            sDatabase.close();
        }
        sDatabase = null;
        sTables.clear();
    }

    public static Context getContext() {
        return sContext;
    }

    public static SQLiteDatabase openDatabase() {
        if (sDatabase == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(context) was not called");
        }
        return sDatabase;
    }

    /** Table info of a model class; its table is created on first use, outside any lock, as a transaction may hold the database. */
    public static TableInfo getTableInfo(Class<?> type) {
        TableInfo info = sTables.get(type);
        if (info == null) {
            info = new TableInfo(type);
            SQLiteDatabase database = openDatabase();
            database.execSQL(info.createSql());
            synchronized (Cache.class) { // made in a database disposed meanwhile, it is not in the one open now
                if (database == sDatabase)
                    sTables.put(type, info);
            }
        }
        return info;
    }

    /** A rolled-back transaction may have dropped tables made inside it: they are made again on next use. */
    static void forgetTables() {
        sTables.clear();
    }

    public static String getTableName(Class<?> type) {
        return getTableInfo(type).getTableName();
    }
}
