/*
 * Lazily built singleton holding one OkHttpClient with OkHttp's defaults; getInstance creates it
 * on the first call and hands the same instance to every caller afterwards.
 */
package com.ralmevan.geclassifiedkit.network;

import okhttp3.OkHttpClient;

/**
 * The one OkHttpClient of the app. The REST client, the image loader and the chat connection each
 * derive their own from it with newBuilder(), so they share its connection pool and threads.
 */
public class HttpClientManager {

    private static HttpClientManager instance;
    private static final Object lock = new Object();

    private final OkHttpClient client;

    public static HttpClientManager getInstance() {
        // Locking on every call keeps two threads from each building a manager and a client on
        // first use.
        synchronized (lock) {
            if (instance == null) {
                instance = new HttpClientManager();
            }
            return instance;
        }
    }

    private HttpClientManager() {
        client = new OkHttpClient();
    }

    public OkHttpClient getClient() {
        return client;
    }
}
