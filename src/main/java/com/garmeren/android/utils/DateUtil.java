/*
 * Formats times for display and parses date strings into epoch milliseconds. Display methods pick
 * a form by age: elapsed units for "ago" labels, or the time alone when the instant falls on
 * today's local date. The today check compares both dates formatted as yyyy-MM-dd. Parsers return
 * 0 instead of throwing on bad input, and server dates are read as UTC. A null Long time is
 * treated as 0, the epoch.
 */
package com.garmeren.android.utils;

import android.content.Context;
import android.text.TextUtils;

import com.garmeren.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time formatting: elapsed times, durations, and parsing of server dates.
 */
@SuppressWarnings("HardCodedStringLiteral")
public class DateUtil {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    public static String formatTime(long time, String pattern) {
        // Builds a new SimpleDateFormat on each call, in the default locale and time zone; the
        // class keeps no shared format.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * The time elapsed since then, in the largest whole unit: "5 min", "3 h", "2 d"; callers
     * append "ago".
     */
    public static String getDateTimeAgo(Context context, Long time) {
        // A null time counts from the epoch; a future time gives a negative difference, which is
        // clamped to 0 and so reads as "1 min".
        long diff = Math.max(0, System.currentTimeMillis() - (time == null ? 0 : time));
        if (diff < HOUR) {
            // Under a minute still shows 1: 30 s gives max(1, 0) = 1.
            return Math.max(1, diff / MINUTE) + " min ";
        }
        if (diff < DAY) {
            // Integer division truncates: 5 h 59 min gives 5.
            return diff / HOUR + " h ";
        }
        if (diff < 30 * DAY) {
            return context.getString(R.string.day, String.valueOf(diff / DAY)) + " ";
        }
        if (diff < 365 * DAY) {
            // Months are flat 30-day blocks: 95 days gives 3.
            return diff / (30 * DAY) + " " + context.getString(R.string.month) + " ";
        }
        // Years are 365-day blocks, with leap days ignored.
        return diff / (365 * DAY) + " y ";
    }

    public static String getDataTimeAgo(Context context, long time) {
        // The primitive long is boxed and passed to the Long overload.
        return getDateTimeAgo24(context, time);
    }

    /**
     * Within today the 24-hour time, else the date and time.
     */
    public static String getDateTimeAgo24(Context context, Long time) {
        long t = time == null ? 0 : time;
        return formatTime(t, isToday(t) ? "HH:mm" : "yyyy-MM-dd HH:mm");
    }

    /**
     * With dateOnly, as a date header: "today" within today, else the date.
     */
    public static String getDateTimeAgo24(Context context, Long time, boolean dateOnly) {
        if (!dateOnly) {
            return getDateTimeAgo24(context, time);
        }
        long t = time == null ? 0 : time;
        // Only this date-only form uses the localized "today" string.
        return isToday(t) ? context.getString(R.string.today) : formatTime(t, "yyyy-MM-dd");
    }

    /**
     * Within today the 12-hour time, else the date and time.
     */
    public static String getDateTimeAgo12(Context context, Long time) {
        long t = time == null ? 0 : time;
        return formatTime(t, isToday(t) ? "hh:mm a" : "yyyy-MM-dd hh:mm a");
    }

    private static boolean isToday(long time) {
        // Compares calendar dates in the device time zone, so 23:59 yesterday is not today.
        return formatTime(time, "yyyy-MM-dd").equals(getToday());
    }

    public static boolean isCreatToday(Long time) {
        // Null gives false here, while the formatting methods treat null as the epoch.
        return time != null && isToday(time);
    }

    /**
     * Today as yyyy-MM-dd.
     */
    public static String getToday() {
        return getmoutianMD(0);
    }

    /**
     * The day offset days from today, as yyyy-MM-dd.
     */
    public static String getmoutianMD(int offset) {
        Calendar calendar = Calendar.getInstance();
        // add rolls over the month and year: an offset of -1 on the 1st of March gives the last
        // day of February.
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    public static int getCurrentHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    /**
     * The time of today in the current hour at the given minute.
     */
    public static long setTime(long minute) {
        Calendar calendar = Calendar.getInstance();
        // The day, hour and time zone stay as they are now; because Calendar is lenient by
        // default, minute 75 rolls into the next hour.
        calendar.set(Calendar.MINUTE, (int) minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Seconds as hours'minutes'seconds, e.g. 3725 gives 1'2'5.
     */
    public static String getDurationTime(long seconds) {
        return seconds / 3600 + "'" + seconds % 3600 / 60 + "'" + seconds % 60;
    }

    /**
     * Seconds with the given unit names, leaving out leading zero units.
     */
    public static String getDurationTime(long seconds, String hour, String minute, String second) {
        // Worked with units "h", "min", "s": 65 gives "1 min 5 s", and 3605 gives "1 h 0 min 5 s",
        // because minutes are kept whenever hours are shown.
        long h = seconds / 3600;
        long m = seconds % 3600 / 60;
        long s = seconds % 60;
        StringBuilder sb = new StringBuilder();
        if (h > 0) {
            sb.append(h).append(' ').append(hour).append(' ');
        }
        if (h > 0 || m > 0) {
            sb.append(m).append(' ').append(minute).append(' ');
        }
        sb.append(s).append(' ').append(second);
        return sb.toString();
    }

    /**
     * The milliseconds split into days, hours, minutes and seconds.
     */
    public static long[] getTimeDifference(long millis) {
        long seconds = millis / 1000;
        // Worked: 90,061,000 ms is 90,061 s, which gives {1, 1, 1, 1}.
        return new long[]{seconds / 86400, seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60};
    }

    /**
     * The text parsed with the pattern, or 0 when it does not match. A time of day alone ("09:15",
     * as the quiz times are written) under a pattern with a date is that time today.
     */
    public static long getStringToDate(String text, String pattern) {
        // A bare time of day gets today's date put in front and is parsed with a fixed date-time
        // pattern, whatever the rest of the given pattern is.
        if (text != null && text.matches("\\d{1,2}:\\d{2}") && pattern.startsWith("yyyy-MM-dd"))
            return getStringToDate(getToday() + " " + text, "yyyy-MM-dd HH:mm");
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    public static long getTimeDay(String text, String pattern) {
        return getStringToDate(text, pattern);
    }

    /**
     * A server date (UTC) parsed with the pattern, or 0.
     */
    public static long getTimeZoneMillis(String text, String pattern) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Without UTC the same string would be read in the device zone and shifted by its offset.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * A server date (UTC) with or without time, or 0.
     */
    public static long getTimeZoneMillis(String text) {
        long time = getTimeZoneMillis(text, "yyyy-MM-dd HH:mm:ss");
        // A date-only string fails the first pattern and is read by the second as midnight UTC.
        return time != 0 ? time : getTimeZoneMillis(text, "yyyy-MM-dd");
    }

    /**
     * Whole years since the given year, or -1 when it is no year.
     */
    public static Integer durationYear(String year) {
        // Only four digits after trimming pass, so " 1990 " is accepted and "90" gives -1.
        if (TextUtils.isEmpty(year) || !year.trim().matches("\\d{4}")) {
            return -1;
        }
        // A difference of calendar years, not an age to the day; a future year gives a negative
        // count.
        return Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(year.trim());
    }

    /**
     * The sign of the day, indexed from aries as StringUtil.contellationArr2.
     */
    public static int getConstellationPosition(int month, String day) {
        // month * 100 + day packs the date into one number, so numeric order is calendar order:
        // month 3 and "21" give 321. day must be digits, or parseInt throws NumberFormatException.
        int value = month * 100 + Integer.parseInt(day);
        int count = StringUtil.contellationArr2.length;
        for (int i = 0; i < count; i++) {
            int start = startOf(StringUtil.contellationArr2[i]);
            int next = startOf(StringUtil.contellationArr2[(i + 1) % count]);
            // When a start is above the next start, the range wraps over the year end: a start of
            // 1222 with the next at 120 matches values from 1222 up and values below 120.
            if (start < next ? (value >= start && value < next) : (value >= start || value < next)) {
                return i;
            }
        }
        // A value that falls in no range gives 0.
        return 0;
    }

    private static int startOf(String range) {
        // Each entry is read as the text before its first '-', split on '.' into month and day:
        // "3.21-4.19" gives 321.
        String[] parts = range.split("-")[0].split("\\.");
        return Integer.parseInt(parts[0]) * 100 + Integer.parseInt(parts[1]);
    }
}
