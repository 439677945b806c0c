/*
 * Keeps the chat connection alive and reconnects when it seems dead. A connected broadcast starts
 * a Timer that sends a heartbeat request every 30000 ms, and each heartbeat reply from EventBus
 * refreshes lastHeartBeatTime. When a tick finds the gap since the last reply above 90, it stops
 * the timer and reconnects. Connect failure, close and login failure stop the timer; a close
 * carrying a reason retries after one second, and a network change reconnects when the account is
 * active and the connection needs it.
 */
package com.ralmevan.geappkit.webchatkit.center;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.ralmevan.geappkit.account.AccountState;
import com.ralmevan.geappkit.appkit.broadcast.BroadcastHub;
import com.ralmevan.geappkit.util.ChatTimeFormatter;
import com.ralmevan.geappkit.webchatkit.client.ChatConnection;
import com.ralmevan.geappkit.webchatkit.client.protocol.HeartBeatHandler.HeartBeatEvent;
import com.ralmevan.geappkit.webchatkit.client.protocol.packet.HeartBeatRequest;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HeartBeatCenter {

    private static final Object lock = new Object();
    private static HeartBeatCenter instance;

    /**
     * Replaced on every start, since a cancelled Timer cannot be reused.
     */
    private Timer heartBeatTimer;
    /**
     * In ChatTimeFormatter.currentTime units; written by the main-side receivers and read by the
     * Timer thread.
     */
    private int lastHeartBeatTime;

    public static HeartBeatCenter getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new HeartBeatCenter();
            }

            return instance;
        }
    }

    private HeartBeatCenter() {
        // Created here so the first startHeartBeat or stopHeartBeat can cancel it without a null
        // check.
        heartBeatTimer = new Timer();
    }

    public void register() {
        EventBus.getDefault().register(this);

        BroadcastHub.getInstance().registerReceiver(connectedReceiver,
                new IntentFilter("kChatClientConnectedNotification"));

        BroadcastHub.getInstance().registerReceiver(connectFailedReceiver,
                new IntentFilter("kChatClientConnectFailedNotification"));

        BroadcastHub.getInstance().registerReceiver(closedReceiver,
                new IntentFilter("kChatClientConnectClosedNotification"));

        BroadcastHub.getInstance().registerReceiver(loginFailedReceiver,
                new IntentFilter("kChatAuthenticateCenterDidLoginFailedNotification"));

        BroadcastHub.getInstance().registerReceiver(networkChangeReceiver,
                new IntentFilter("kNetworkingStateDidChangeNotification"));
    }

    @Subscribe
    public void onHeartBeatMessageEvent(HeartBeatEvent heartBeatEvent) {
        // Any heartbeat reply counts; its content is not checked.
        lastHeartBeatTime = ChatTimeFormatter.currentTime();
    }

    private void startHeartBeat() {
        // Refreshed at start so a time left over from an earlier session does not trip the check
        // on the first tick, which runs at once.
        lastHeartBeatTime = ChatTimeFormatter.currentTime();

        // A cancelled Timer cannot schedule again, so each start needs a new one; the previous
        // one is cancelled so its thread ends. The first tick runs at once, then every 30000 ms
        // on the Timer's own thread.
        heartBeatTimer.cancel();
        heartBeatTimer = new Timer();
        heartBeatTimer.schedule(new HeartBeatTask(), 0L,
                30000L);
    }

    private void stopHeartBeat() {
        // Cancelling an already cancelled Timer does nothing, so repeated stops are harmless;
        // purge drops the cancelled task from the queue.
        heartBeatTimer.cancel();
        heartBeatTimer.purge();
    }

    private class HeartBeatTask extends TimerTask {
        @Override
        public void run() {
            // No heartbeat reply for too long: drop the timer and reconnect
            if (ChatTimeFormatter.currentTime() - lastHeartBeatTime >
                    90) {
                // Example: last reply at 100 and now 191 gives 91 > 90, so the timer stops and a
                // reconnect starts; at exactly 190 the gap is 90 and a heartbeat is still sent.
                stopHeartBeat();
                ChatConnection.getInstance().reconnect(false);
            } else {
                HeartBeatRequest request = new HeartBeatRequest();
                // The send result is ignored; only an arriving reply moves lastHeartBeatTime
                // forward.
                ChatConnection.getInstance().send(request);
            }
        }
    }

    private BroadcastReceiver connectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startHeartBeat();
        }
    };

    private BroadcastReceiver connectFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopHeartBeat();
        }
    };

    private BroadcastReceiver closedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopHeartBeat();

            // A close without a "reason" extra only stops the timer and does not retry.
            String error = intent.getStringExtra("reason");
            if (error != null) {
                // Posted to the main looper after 1000 ms; isConnected is checked again then, so
                // no reconnect happens if another path has already reconnected.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!ChatConnection.getInstance().isConnected()) {
                            ChatConnection.getInstance().reconnect(false);
                        }
                    }
                }, 1000L);
            }
        }
    };

    private BroadcastReceiver loginFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopHeartBeat();
        }
    };

    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All four must hold: an active account, an enabled connection that is not connected,
            // and one that still needs a reconnect.
            if (AccountState.isActive() &&
                    ChatConnection.getInstance().isEnabled() &&
                    !ChatConnection.getInstance().isConnected() &&
                    ChatConnection.getInstance().needsReconnect()) {
                ChatConnection.getInstance().reconnect(false);
            }
        }
    };

}
