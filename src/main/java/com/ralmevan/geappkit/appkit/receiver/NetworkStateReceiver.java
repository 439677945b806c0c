/*
 * Singleton receiver that turns any broadcast it is registered for into a bare in-process
 * notification, dropping the original intent's extras.
 */
package com.ralmevan.geappkit.appkit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralmevan.geappkit.appkit.broadcast.BroadcastHub;

/**
 * Passes system connectivity changes on to the app as "kNetworkingStateDidChangeNotification".
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    private static NetworkStateReceiver instance;

    public static synchronized NetworkStateReceiver getInstance() {
        if (instance == null)
            instance = new NetworkStateReceiver();
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Listeners learn only that something changed and must query the connection state
        // themselves.
        BroadcastHub.getInstance().sendBroadcast(new Intent("kNetworkingStateDidChangeNotification"));
    }
}
