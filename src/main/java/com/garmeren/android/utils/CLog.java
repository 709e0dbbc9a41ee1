/*
 * Thin wrappers over android.util.Log, plus writeLog, which appends to a file per day. The
 * wrappers pass a null message on as the text "null".
 */
package com.garmeren.android.utils;

import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logging to logcat, and to the day's log file under the "log" directory.
 */
public class CLog {

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void c(String msg) {
        Log.d("CLog", String.valueOf(msg));
    }

    /**
     * Appends a timed line to the file named after today's date.
     */
    public static void writeLog(String level, String tag, String msg) {
        // Runtime failures from the file helpers are caught and reported to logcat, so writeLog
        // never passes them on to the caller.
        try {
            File dir = FileUtil.getDirectory("log");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Locale.US keeps the digits of the stamp ASCII. The file name comes from
            // DateUtil.getToday(), so a new file starts whenever that value changes.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            FileUtil.writeStringToFile(time + " " + level + "/" + tag + ": " + msg + "\n",
                    new File(dir, DateUtil.getToday() + ".log"), true);
        } catch (RuntimeException e) {
            Log.e("CLog", "writeLog " + e.getMessage());
        }
    }
}
