/*
 * Static helpers that strip text down to a number string and format an int for the default locale.
 */
package com.ralmevan.geappkit.util;

import android.text.TextUtils;

import java.text.NumberFormat;

public class NumberUtils {
    public static String cleanNumber(String s) {
        if (TextUtils.isEmpty(s)) {
            return "0";
        } else {
            // Keeps only digits and dots: "1,234.50 $" gives "1234.50", while "abc" gives ""
            // rather than the "0" returned for null or empty input.
            s = s.replaceAll("[^\\.0123456789]","");
        }
        return s;
    }

    public static String formatInteger(int i){
        return NumberFormat.getIntegerInstance().format(i);
    }
}
