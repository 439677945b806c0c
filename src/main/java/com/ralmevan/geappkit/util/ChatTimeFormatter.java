package com.ralmevan.geappkit.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Times as int seconds since the epoch, and their display: the time of day for today, the date
 * otherwise.
 */
public class ChatTimeFormatter {

    public static String format(Date date) {
        if (date == null)
            return "";
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        boolean today = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
        return new SimpleDateFormat(today ? "HH:mm" : "yyyy-MM-dd", Locale.getDefault()).format(date);
    }

    public static String format(int seconds) {
        return format(toDate(seconds));
    }

    public static int toTimestamp(Date date) {
        return toSeconds(date);
    }

    public static int toSeconds(Date date) {
        if (date == null)
            return 0;
        return (int) (date.getTime() / 1000);
    }

    public static Date toDate(int seconds) {
        return new Date(seconds * 1000L);
    }

    public static int currentTime() {
        return toSeconds(new Date());
    }
}
