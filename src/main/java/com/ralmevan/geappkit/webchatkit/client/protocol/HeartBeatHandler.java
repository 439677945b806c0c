/*
 * Posts a HeartBeatEvent on the default EventBus each time a heartbeat reply arrives; handle takes
 * no body to parse.
 */
package com.ralmevan.geappkit.webchatkit.client.protocol;

import org.greenrobot.eventbus.EventBus;

public class HeartBeatHandler {

    /**
     * The reply's body is empty: only its arrival counts.
     */
    public static class HeartBeatEvent {
    }

    public static void handle() {
        EventBus.getDefault().post(new HeartBeatEvent());
    }
}
