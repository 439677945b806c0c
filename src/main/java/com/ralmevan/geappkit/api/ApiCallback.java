/*
 * Receives either the successful result or an ApiError for one API call.
 */
package com.ralmevan.geappkit.api;

/**
 * Result of an API call, delivered on the main thread.
 */
public interface ApiCallback<T> {

    void onSuccess(T result);

    void onError(ApiError error);
}
