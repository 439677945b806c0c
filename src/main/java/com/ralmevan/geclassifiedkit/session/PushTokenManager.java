/*
 * Tracks this device's identifier and hands push tokens to the API client. A token that arrives
 * while no one is signed in is held and sent later through registerPendingToken, while a signed-in
 * user's token is registered at once. getDeviceId returns null until loadDeviceId has run.
 */
package com.ralmevan.geclassifiedkit.session;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geclassifiedkit.api.ApiClient;

import java.util.UUID;

public class PushTokenManager {

    private static PushTokenManager instance = null;
    private static final Object LOCK = new Object();

    private String pendingToken;

    private String deviceId;

    public static PushTokenManager getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new PushTokenManager();
            }
            return instance;
        }
    }

    private PushTokenManager() {

    }

    /**
     * Uses the stored id first, then the platform ANDROID_ID, then a random UUID, and saves
     * whichever it picks so later launches return the same value.
     */
    public void loadDeviceId() {
        Application app = AppContextHolder.getInstance().getApplication();
        SharedPreferences sharedPrefs = app.getSharedPreferences(
                "co.ralmevan.assistant.unique_id", Context.MODE_PRIVATE);
        this.deviceId = sharedPrefs.getString("co.ralmevan.assistant.unique_id", null);
        if (this.deviceId == null) {
            /**
             * Try resolving android device id
             */
            this.deviceId = Settings.Secure.getString(app.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            /**
             * Then use UUID to create one
             */
            if (this.deviceId == null) {
                this.deviceId = UUID.randomUUID().toString();
            }
            /**
             * Persist for future use
             */
            if (this.deviceId != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("co.ralmevan.assistant.unique_id", this.deviceId);
                editor.apply();
            }
        }
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    /**
     * Sign-in state is checked at call time; only one token is held, so a second token arriving
     * before sign-in replaces the first.
     */
    public void setPushToken(String token) {
        if (AccountManager.getInstance().isLoggedIn()) {
            ApiClient.getInstance().registerPushToken(token);
        } else {
            this.pendingToken = token;
        }
    }

    /**
     * Does nothing when no token was held or the held token is empty.
     */
    public void registerPendingToken() {
        if (!TextUtils.isEmpty(pendingToken)) {
            ApiClient.getInstance().registerPushToken(pendingToken);
        }
    }
}
