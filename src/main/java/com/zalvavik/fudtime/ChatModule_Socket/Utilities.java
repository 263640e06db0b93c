/*
 * Turns epoch-millisecond strings into display text and compares them by local calendar day.
 * tsInGmt produces such a string from the device clock, and getDays with getToday decide whether
 * formatDateSmall prints today, yesterday or a full date. Each parser throws NumberFormatException
 * on text that is not a whole number.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Utilities {
    /**
     * Returns the current epoch milliseconds as decimal text, the form the format methods accept.
     */
    public static String tsInGmt() {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = TimeZone.getDefault();

        tz.useDaylightTime();

        long time = cal.getTimeInMillis();

        return "" + time;
    }

    public static String formatNormalDate(String ts) {
        Date cal = new Date();
        cal.setTime(Long.parseLong(ts));
        SimpleDateFormat formater = new SimpleDateFormat(
                "dd/MM/yyyy");
        String s = formater.format(cal);
        Log.d("time zone", s.toString());
        return s;
    }

    public static String formatDate(String ts) {

        Date cal = new Date();
        cal.setTime(Long.parseLong(ts));
        SimpleDateFormat formater = new SimpleDateFormat(
                "HH:mm:ss EEE dd/MMM/yyyy z");
        String s = formater.format(cal);
        Log.d("time zone", s.toString());
        return s;
    }

    public static String formatDateSmall(String ts) {
        Date cal = new Date();
        cal.setTime(Long.parseLong(ts));
        String s;
        // Today gives only HH:mm, the previous local day gives "Yesterday " plus HH:mm, and any
        // other day, future ones included, gives dd/MM/yy HH:mm.
        if (getDays(ts) == getToday()) {
            SimpleDateFormat formater = new SimpleDateFormat(
                    "HH:mm");
            s = formater.format(cal);
        } else if (getDays(ts) == (getToday() - 1)) {
            SimpleDateFormat formater = new SimpleDateFormat(
                    "HH:mm");
            s = "Yesterday " + formater.format(cal);
        } else {
            SimpleDateFormat formater = new SimpleDateFormat(
                    "dd/MM/yy HH:mm");
            s = formater.format(cal);
        }
        return s;
    }

    /** Days since the epoch on the phone's own calendar, so that days change at local midnight. */
    public static long getDays(String tm) {
        long t = Long.parseLong(tm);
        // Example: at UTC+2, 23:00 UTC is 01:00 local, so adding the 7,200,000 ms offset pushes it
        // into the next day before integer division by 86,400,000.
        return (t + TimeZone.getDefault().getOffset(t)) / (3600 * 1000 * 24);
    }

    public static long getToday() {
        return getDays("" + Calendar.getInstance().getTimeInMillis());
    }
}
