/*
 * Posts API outcomes to a Handler bound to the main looper, so callbacks run on the UI thread
 * whatever thread calls deliver.
 */
package com.ralmevan.geappkit.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands API results from the HTTP worker threads to the callbacks on the main thread.
 */
public class ApiCallbacks {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static <T> void deliver(final ApiCallback<T> callback, final T result) {
        // A null callback drops the result without posting anything.
        if (callback == null)
            return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }

    public static void deliver(final ApiCallback<?> callback, final ApiError error) {
        if (callback == null)
            return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(error);
            }
        });
    }
}
