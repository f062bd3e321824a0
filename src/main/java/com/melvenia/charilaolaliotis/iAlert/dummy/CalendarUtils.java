/*
 * Static date helpers: one turns a millisecond string into display text, using a year-first
 * pattern when the default language is Japanese. Two work with intervals in seconds, and one gives
 * the milliseconds until a date. Two factories build formatters: a display formatter fixed to US
 * English in a zone matched to the device's zone, and a server formatter with an ISO-style
 * pattern.
 */
package com.melvenia.charilaolaliotis.iAlert.dummy;

import j$.util.DesugarTimeZone;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarUtils {

    /**
     * "kk" counts hours 1–24, so midnight prints as 24.
     */
    public static String dateFormat = "MMM dd, yyyy @ kk:mm";

    /**
     * SimpleDateFormat is not thread-safe, so concurrent calls on these shared instances need
     * outside coordination.
     */
    public static SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);

    public static SimpleDateFormat japaneseDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    /**
     * The argument must be a decimal long, or Long.parseLong throws NumberFormatException. For
     * example, "0" formats the epoch in the default zone.
     */
    public static String ConvertMilliSecondsToFormattedDate(String milliSeconds){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Long.parseLong(milliSeconds));
        if (!Locale.getDefault().getLanguage().equals("ja")) {
            return simpleDateFormat.format(calendar.getTime());
        } else {
            return japaneseDateFormat.format(calendar.getTime());
        }
    }

    public static long timeIntervalBetweenDates(Date from, Date to){

        // The result is the absolute difference in whole seconds, truncated, so argument order
        // does not matter. A gap of 1500 ms gives 1.
        return Math.abs(to.getTime() - from.getTime())/1000;
    }

    public static Date dateByAddingTimeInterval(Date date,int delta){

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // delta is in seconds, and a negative value moves the date back.
        cal.add(Calendar.SECOND,delta);

        return cal.getTime();
    }

    public static long timeIntervalSinceNow(Date date){

        // The result is in milliseconds, not seconds. It is positive for dates in the future.
        return date.getTime() - System.currentTimeMillis();
    }

    public static SimpleDateFormat ITTDateTimeFormatter(){

        Locale locale = new Locale("en","US");

        // "HH" counts hours 0–23, unlike the "kk" in dateFormat.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy @ HH:mm", locale);

        dateFormat.setTimeZone(getLocalTimeZone());
        return dateFormat;
    }

    /**
     * Returns the first zone ID whose raw offset and rules, daylight saving included, match the
     * default zone. Returns the default zone if nothing matches.
     */
    private static TimeZone getLocalTimeZone(){

        // ZONE_OFFSET is the default zone's raw offset in milliseconds, without daylight saving.
        long offset = Calendar.getInstance().get(Calendar.ZONE_OFFSET);

        TimeZone local_time_zone = TimeZone.getDefault();
        for (String id: TimeZone.getAvailableIDs()){

            TimeZone tz = DesugarTimeZone.getTimeZone(id) ;

            if (tz.getRawOffset() == offset && tz.hasSameRules(TimeZone.getDefault())) {

                local_time_zone = tz;
                break;
            }
        }

        return local_time_zone;
    }

    public static SimpleDateFormat ITTServerPerISODateFormatter(){

        Locale locale = new Locale("en","US","POSIX");

        // No zone is set and the pattern has no zone field, so times are read and written in the
        // default zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", locale);

        return dateFormat;
    }
}
