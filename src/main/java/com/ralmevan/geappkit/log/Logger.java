/*
 * Static wrappers over android.util.Log, one for each level, that pass the tag through unchanged.
 */
package com.ralmevan.geappkit.log;

import android.util.Log;

/**
 * Logcat output; a null message is logged as "null".
 */
public class Logger {

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void log(String tag, String message) {
        // log writes at the verbose level, the lowest of the five.
        Log.v(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }
}
