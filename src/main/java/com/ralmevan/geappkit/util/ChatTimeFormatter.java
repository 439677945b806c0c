/*
 * Converts between Date and whole seconds and picks a short label for a chat time. The label comes
 * from comparing the time's calendar day with today in the device's default time zone.
 */
package com.ralmevan.geappkit.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Times as int seconds since the epoch, and their display: the time of day for today, the date
 * otherwise. A Date is always written as its date (yyyy-MM-dd), which is also how the server takes
 * a date value.
 */
public class ChatTimeFormatter {

    public static String format(Date date) {
        // A null date becomes an empty string, while toSeconds maps null to 0.
        if (date == null)
            return "";
        // Locale.US keeps the digits ASCII whatever the device language.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    public static String format(int seconds) {
        Date date = toDate(seconds);
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        // Compares year and day of year, not elapsed time: 23:50 yesterday seen at 00:05 today
        // falls on a different day, so it shows as a date though it is 15 minutes old.
        boolean today = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
        // The time of day is 24-hour HH:mm formatted in the device's default locale.
        return today ? new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date) : format(date);
    }

    public static int toTimestamp(Date date) {
        return toSeconds(date);
    }

    public static int toSeconds(Date date) {
        if (date == null)
            return 0;
        // Integer division drops the milliseconds, so 1,700,000,000,999 ms becomes 1,700,000,000
        // s; a count above Integer.MAX_VALUE seconds wraps when cast to int.
        return (int) (date.getTime() / 1000);
    }

    public static Date toDate(int seconds) {
        // Multiplying by 1000L makes the product a long; in int arithmetic anything past 2,147,483
        // seconds would overflow.
        return new Date(seconds * 1000L);
    }

    public static int currentTime() {
        return toSeconds(new Date());
    }
}
