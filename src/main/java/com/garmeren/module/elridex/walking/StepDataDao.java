/*
 * Opens step.db at schema version 1 and reads step totals by the exact date string, with totals
 * kept as TEXT.
 */
package com.garmeren.module.elridex.walking;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Daily step counts kept in a local database, one row per date.
 */
public class StepDataDao extends SQLiteOpenHelper {
    private static final String DB_NAME = "step.db";
    private static final String TABLE = "step";

    public StepDataDao(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created. The primary key on curDate rejects a
        // second row for the same date.
        db.execSQL("CREATE TABLE " + TABLE + " (curDate TEXT PRIMARY KEY, totalSteps TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The row for the given date, or null when no steps were stored for it.
     */
    public StepEntity getCurDataByDate(String curDate) {
        SQLiteDatabase db = getReadableDatabase();
        // The date is bound as a selection argument, not spliced into the SQL text.
        Cursor cursor = db.query(TABLE, new String[]{"curDate", "totalSteps"}, "curDate=?", new String[]{curDate}, null, null, null);
        StepEntity entity = null;
        if (cursor.moveToFirst()) {
            entity = new StepEntity(cursor.getString(0), cursor.getString(1));
        }
        // Closed before returning, since only the two column strings are kept.
        cursor.close();
        return entity;
    }
}
