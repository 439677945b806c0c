/*
 * Lazily created singleton holding the Application and its name, version and signed-in flag. Every
 * getter except getPlaceholder returns null or false until init runs, so init must come first.
 */
package com.ralmevan.geappkit.appkit.core;

import android.app.Application;
import android.content.Context;

import com.ralmevan.geappkit.R;

/**
 * Holds the application and its name and version for the kits, set once by the Application.
 */
public class AppContextHolder {

    private static AppContextHolder instance;

    private Application application;
    private String appName;
    private String versionName;
    /**
     * Fixed at init; nothing here updates it when the user signs in or out.
     */
    private boolean authenticated;

    public static synchronized AppContextHolder getInstance() {
        if (instance == null)
            instance = new AppContextHolder();
        return instance;
    }

    /**
     * Replaces all four values on each call; nothing stops a later call from overwriting them.
     */
    public void init(Application application, String appName, String versionName, boolean authenticated) {
        this.application = application;
        this.appName = appName;
        this.versionName = versionName;
        this.authenticated = authenticated;
    }

    public Context getContext() {
        return application;
    }

    public Application getApplication() {
        return application;
    }

    public String getAppName() {
        return appName;
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * Always the same drawable, whether or not init has run.
     */
    public int getPlaceholder() {
        return R.drawable.placeholder;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
