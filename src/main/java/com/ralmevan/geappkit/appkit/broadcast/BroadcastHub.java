/*
 * Lazily created singleton that forwards register, unregister and send calls to the
 * LocalBroadcastManager of the application context, so these intents stay inside the process.
 */
package com.ralmevan.geappkit.appkit.broadcast;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralmevan.geappkit.appkit.core.AppContextHolder;

/**
 * The in-process notification bus shared by the app and the kits.
 */
public class BroadcastHub {

    private static BroadcastHub instance;

    public static synchronized BroadcastHub getInstance() {
        if (instance == null)
            instance = new BroadcastHub();
        return instance;
    }

    /**
     * Looked up on every call rather than cached, so AppContextHolder must have been initialised
     * before the first registration or broadcast.
     */
    private LocalBroadcastManager manager() {
        return LocalBroadcastManager.getInstance(AppContextHolder.getInstance().getContext());
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        manager().registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        manager().unregisterReceiver(receiver);
    }

    public void sendBroadcast(Intent intent) {
        manager().sendBroadcast(intent);
    }
}
