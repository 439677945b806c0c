/*
 * Looks up a string resource by id through the application context held by AppContextHolder.
 */
package com.ralmevan.geclassifiedkit.util;

import com.ralmevan.geappkit.appkit.core.AppContextHolder;

/**
 * Reads string resources through the application context.
 */
public class LocalizedStrings {

    public static String getString(int resId) {
        // Requires AppContextHolder to hold a context already; resId must name a string resource.
        return AppContextHolder.getInstance().getContext().getString(resId);
    }
}
