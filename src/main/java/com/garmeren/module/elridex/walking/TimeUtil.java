/*
 * Formats the current moment in the device's default time zone; Locale.US keeps the digits ASCII
 * whatever the device language.
 */
package com.garmeren.module.elridex.walking;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    /**
     * Today as yyyy-MM-dd, the key of the step rows.
     */
    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
