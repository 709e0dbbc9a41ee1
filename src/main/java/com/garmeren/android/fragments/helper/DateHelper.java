/*
 * Converts between epoch-millisecond timestamps and strings in the "yyyy-MM-dd HH:mm Z" pattern,
 * and turns a timestamp string into a short display label. dateFormat depends on covertDate's
 * fixed layout to cut out parts by position, and on getTodayZero to tell whether the time falls
 * today; every method works in the device's default time zone.
 */
package com.garmeren.android.fragments.helper;

import android.content.Context;

import com.garmeren.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateHelper {
    public String dateFormat(String createtime, Context context){

        // createtime must be a decimal count of milliseconds; anything else throws
        // NumberFormatException.
        long timestamp =Long.parseLong(createtime);

        String date=covertDate(timestamp);

        getTodayZero();

        // Today means strictly after getTodayZero, which is one second past local midnight, and
        // less than 24 hours later. Today's times show the today string plus HH:mm, cut from
        // positions 11 to 16. Other times show MM-dd HH:mm, cut from positions 5 to 16.
        if((timestamp-getTodayZero())>0 && (timestamp-getTodayZero())<1000*60*60*24){
            return context.getResources().getString(R.string.today)+" "+date.substring(11,16);
        }else {
            return date.substring(5,16);

        }
    }

    //string to timestamp
    public long covertTimestamp(String date1){
        SimpleDateFormat sdr=new SimpleDateFormat("yyyy-MM-dd HH:mm Z");
        Date date = null;
        try {
            date = sdr.parse(date1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // If parsing failed, date is still null and getTime throws NullPointerException.
        long timestamp=date.getTime();

        return timestamp;
    }

    //timestamp to String
    public String covertDate(long timestamp){

        SimpleDateFormat sdr=new SimpleDateFormat("yyyy-MM-dd HH:mm Z");

        return sdr.format(timestamp);
    }

    //judge the string is valid date
    public static boolean isValidDate(String date) {
        boolean converetdSucess = true;

        SimpleDateFormat sdr=new SimpleDateFormat("yyyy-MM-dd HH:mm Z");
        try {
            // Non-lenient, so out-of-range fields such as month 13 fail. parse(String) need not
            // consume the whole input, so trailing text after a valid date is still accepted.
            sdr.setLenient(false);
            sdr.parse(date);

        } catch (ParseException e) {
            converetdSucess = false;
        }
        return converetdSucess;
    }

    //get today zero in client

    public long getTodayZero(){

        //get Date
        Date date = new Date();

        //get calendar
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        // Seconds are set to 1, so the result is one second after local midnight, not midnight
        // itself.
        calendar.set(Calendar.SECOND, 1);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        System.out.println("today zero :"+calendar.getTimeInMillis());

        return calendar.getTimeInMillis();
    }

    public long getDate(){
        Date date=new Date();
        // Formatting to minutes and parsing back drops seconds and milliseconds: a current time of
        // 10:15:42.300 comes back as 10:15:00.000.
        String dateS=new SimpleDateFormat("yyyy-MM-dd HH:mm Z").format(date);
        return covertTimestamp(dateS);
    }

}
