/*
 * Registers itself with the Application once and counts started activities. The count going from 0
 * to 1 fires onForeground, and falling back to 0 fires onBackground. Resume and pause events
 * separately track the activity in front.
 */
package com.ralmevan.geappkit.appkit.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells listeners when the app as a whole comes to the foreground (its first activity starts) and
 * goes to the background (its last started activity stops), and keeps the activity in front.
 */
public class AppStateMonitor implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onForeground();

        void onBackground();
    }

    private static AppStateMonitor instance;

    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Started minus stopped activities; it is positive while any activity is visible.
     */
    private int startedCount;
    private Activity resumedActivity;

    /**
     * The application argument is used only on the first call, to register the callbacks; later
     * calls ignore it.
     */
    public static synchronized AppStateMonitor getInstance(Application application) {
        if (instance == null) {
            instance = new AppStateMonitor();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * The activity in front, or null while none is resumed.
     */
    public Activity getResumedActivity() {
        return resumedActivity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        // Only the first start counts. Moving between two activities starts the new one before the
        // old one stops, so the count goes 1, 2, 1 without firing.
        if (startedCount == 1) {
            // Iterating a copy lets a listener add or remove listeners during the callback without
            // a ConcurrentModificationException.
            for (Listener listener : new ArrayList<>(listeners))
                listener.onForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        if (startedCount == 0) {
            for (Listener listener : new ArrayList<>(listeners))
                listener.onBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Compared by identity, so a pause from an activity other than the recorded one leaves the
        // recorded activity in place.
        if (resumedActivity == activity)
            resumedActivity = null;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
