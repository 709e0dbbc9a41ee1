/*
 * Checks DateUtil formatting. getDateTimeAgo24 gives only the clock time for today and the date
 * plus time for an earlier day. With the extra true flag it gives the localized "today" string or
 * the date alone. getDurationTime writes hours, minutes and seconds with the given unit labels,
 * leaving out leading zero units.
 */
package com.garmeren.android.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.garmeren.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DateUtilTest {
    @Test
    public void timesShowTheClockTodayAndTheDateBefore() {
        Context context = RuntimeEnvironment.getApplication();
        Calendar today = Calendar.getInstance();
        // Pins the clock part to 00:05, so the expected text does not depend on when the test
        // runs. Seconds are left as they are because the output does not show them.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 5);
        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // The expected date for yesterday, formatted yyyy-MM-dd with the US locale.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(yesterday.getTime());

        assertEquals("00:05", DateUtil.getDateTimeAgo24(context, today.getTimeInMillis()));
        assertEquals(day + " 00:05", DateUtil.getDateTimeAgo24(context, yesterday.getTimeInMillis()));
        assertEquals(context.getString(R.string.today), DateUtil.getDateTimeAgo24(context, today.getTimeInMillis(), true));
        assertEquals(day, DateUtil.getDateTimeAgo24(context, yesterday.getTimeInMillis(), true));
    }

    @Test
    public void durationsLeaveOutLeadingZeroUnits() {
        // 3605 s splits into 1 h, 0 min, 5 s. A zero unit after a non-zero one is kept.
        assertEquals("1 h 0 min 5 s", DateUtil.getDurationTime(3605, "h", "min", "s"));
        // 120 s has zero hours, so hours are dropped, while the trailing 0 s stays.
        assertEquals("2 min 0 s", DateUtil.getDurationTime(120, "h", "min", "s"));
        assertEquals("7 s", DateUtil.getDurationTime(7, "h", "min", "s"));
    }
}
