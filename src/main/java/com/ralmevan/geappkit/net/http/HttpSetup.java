/*
 * Returns a new Interceptor on each call. The interceptor reads the app name and version from
 * AppContextHolder on every request, not once, so each request carries the current values.
 */
package com.ralmevan.geappkit.net.http;

import android.content.Context;
import android.os.Build;

import com.ralmevan.geappkit.appkit.core.AppContextHolder;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The interceptor for the image client: it identifies the app in the User-Agent header the same
 * way the API clients do ("name/version (Android release)").
 */
public class HttpSetup {

    public static Interceptor create(Context context) {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // header() replaces any User-Agent already on the request instead of adding a
                // second one; an app named Shop at version 3.2 on Android 13 sends Shop/3.2
                // (Android 13).
                Request request = chain.request().newBuilder()
                        .header("User-Agent", String.format("%s/%s (Android %s)",
                                AppContextHolder.getInstance().getAppName(),
                                AppContextHolder.getInstance().getVersionName(),
                                Build.VERSION.RELEASE))
                        .build();
                // The rewritten request, not the original, goes on down the chain, so the network
                // sees the new header.
                return chain.proceed(request);
            }
        };
    }
}
