/*
 * Wires up the chat kit: gives the HTTP client to the shared connection, then subscribes the
 * authentication, message, heartbeat and sync singletons to their events.
 */
package com.ralmevan.geappkit.webchatkit.center;

import com.ralmevan.geappkit.webchatkit.client.ChatConnection;

import okhttp3.OkHttpClient;

public class ChatKit {

    public static void init(OkHttpClient httpClient) {
        ChatConnection.getInstance().setHttpClient(httpClient);

        AuthenticateCenter.getInstance().register();
        MessageCenter.getInstance().register();
        HeartBeatCenter.getInstance().register();
        SyncCenter.getInstance().register();
    }

}
