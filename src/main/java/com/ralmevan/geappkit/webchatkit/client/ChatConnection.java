/*
 * Keeps one WebSocket for the whole process, with a small state machine around it. connect moves
 * to CONNECTING, the listener's onOpen to CONNECTED, and disconnect or the listener's end to
 * CLOSED, each under the instance's monitor. Every listener callback first checks that its socket
 * is still the current one, so a socket replaced by reconnect cannot change state or deliver
 * frames. setHttpClient must be called before the first connect. onMessage decodes each frame, and
 * dispatch routes it by command to a protocol handler.
 */
package com.ralmevan.geappkit.webchatkit.client;

import android.app.ActivityManager;
import android.content.Intent;

import com.google.protobuf.InvalidProtocolBufferException;
import com.ralmevan.geappkit.appkit.broadcast.BroadcastHub;
import com.ralmevan.geappkit.log.Logger;
import com.ralmevan.geappkit.webchatkit.client.proto.message.Frame;
import com.ralmevan.geappkit.webchatkit.client.protocol.DeleteMessageHandler;
import com.ralmevan.geappkit.webchatkit.client.protocol.HeartBeatHandler;
import com.ralmevan.geappkit.webchatkit.client.protocol.LoginHandler;
import com.ralmevan.geappkit.webchatkit.client.protocol.LogoutHandler;
import com.ralmevan.geappkit.webchatkit.client.protocol.MessageHandler;
import com.ralmevan.geappkit.webchatkit.client.protocol.SendMessageHandler;
import com.ralmevan.geappkit.webchatkit.client.protocol.SyncDataHandler;
import com.ralmevan.geappkit.webchatkit.client.protocol.packet.RequestPacket;
import com.ralmevan.geappkit.webchatkit.providers.ResourceProvider;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * The one chat socket: a WebSocket over the app's OkHttpClient to the URL ResourceProvider's
 * getChatUrl() holds. Each binary message is one protocol Frame. Received frames are posted on
 * EventBus as the handlers' events, and the socket's life is broadcast as the kChatClient*
 * notifications.
 */
public class ChatConnection {

    /**
     * IDLE holds only before the first connect; after that the state moves among CONNECTING,
     * CONNECTED and CLOSED.
     */
    private enum State { IDLE, CONNECTING, CONNECTED, CLOSED }

    /**
     * Guards only the creation of the singleton; the connection's state is guarded by the
     * instance's own monitor.
     */
    private static final Object lock = new Object();
    private static ChatConnection instance;

    /**
     * Must be set before connect, which uses it without a null check.
     */
    private OkHttpClient httpClient;
    /**
     * Null when no socket is current; volatile, so onMessage can compare against it without taking
     * the lock.
     */
    private volatile WebSocket webSocket;
    private volatile State state = State.IDLE;
    // The last connection ended without disconnect(): it failed or the server closed it.
    private volatile boolean lost;
    /**
     * Set on the first successful open and not cleared afterwards, so wasConnected stays true
     * after later failures.
     */
    private volatile boolean connectedOnce;
    private volatile boolean paused;

    /**
     * Builds the instance lazily under a static lock, so concurrent first calls still share one
     * connection.
     */
    public static ChatConnection getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new ChatConnection();
            }

            return instance;
        }
    }

    private ChatConnection() {
    }

    public void setHttpClient(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public void connect() {
        connect(false);
    }

    /**
     * showErrorMessage rides along on a failed broadcast, so the screen that asked can say why.
     */
    public synchronized void connect(boolean showErrorMessage) {
        // State and the connecting broadcast change before the socket exists, so isOpen is already
        // true while OkHttp dials.
        state = State.CONNECTING;
        BroadcastHub.getInstance().sendBroadcast(new Intent("kChatClientConnectingNotification"));

        // The URL is read again on every connect, so a changed chat URL takes effect with the next
        // connection.
        Request request = new Request.Builder().url(ResourceProvider.getInstance().getChatUrl()).build();
        // newWebSocket returns at once and connects in the background; the outcome arrives on this
        // new Listener, which carries this call's showErrorMessage.
        webSocket = httpClient.newWebSocket(request, new Listener(showErrorMessage));
    }

    /**
     * A close asked for here carries no reason, so nothing reconnects on its own.
     */
    public synchronized void disconnect() {
        // With no current socket there is nothing to close, and no closed broadcast is sent.
        if (webSocket == null) {
            return;
        }
        // Code 1000 is the WebSocket normal-closure status.
        webSocket.close(1000, null);
        // Cleared under the lock, so this socket's later onClosing or onFailure fails the identity
        // check: end does not run, and lost stays false.
        webSocket = null;
        state = State.CLOSED;
        lost = false;
        BroadcastHub.getInstance().sendBroadcast(new Intent("kChatClientConnectClosedNotification"));
    }

    /**
     * Both steps run under one lock, so no listener callback can slip in between closing the old
     * socket and starting the new one; with no socket this is just a connect.
     */
    public synchronized void reconnect(boolean showErrorMessage) {
        disconnect();
        connect(showErrorMessage);
    }

    /**
     * False when no connection is up or the socket refuses the frame.
     */
    public synchronized boolean send(RequestPacket<?> packet) {
        // send holds the lock, and CONNECTED is set only while a socket is current, so webSocket
        // is non-null when it is read here; the frame goes out as one binary message of protobuf
        // bytes.
        return state == State.CONNECTED && webSocket.send(ByteString.of(packet.toFrame().toByteArray()));
    }

    public boolean isOpen() {
        // CONNECTING counts as open, so a second connect request can see that a dial is already in
        // flight.
        return state == State.CONNECTING || state == State.CONNECTED;
    }

    public boolean isConnected() {
        return state == State.CONNECTED;
    }

    public boolean isConnecting() {
        return state == State.CONNECTING;
    }

    public boolean isClosed() {
        return state == State.CLOSED;
    }

    public boolean isIdle() {
        // True for CLOSED as well as for IDLE.
        return !isOpen();
    }

    public boolean wasConnected() {
        return connectedOnce;
    }

    public boolean needsReconnect() {
        // True from a failure or a server close until the next open or a disconnect() clears it.
        return lost;
    }

    /**
     * A paused connection is left alone by the automatic reconnects.
     */
    public boolean isEnabled() {
        return !paused;
    }

    public void setPaused(boolean paused) {
        // Volatile, so a flag set on any thread is seen by the next isEnabled call.
        this.paused = paused;
    }

    public boolean isAppForeground() {
        // getMyMemoryState fills in this process's importance; only IMPORTANCE_FOREGROUND counts,
        // so a visible but unfocused app or a foreground service reads as false.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    private void dispatch(Frame frame) throws InvalidProtocolBufferException {
        // Every command except the heartbeat passes the raw body bytes on to its handler; an
        // InvalidProtocolBufferException from a handler goes back to onMessage, which logs it.
        switch (frame.getCommand()) {
            case LOGIN_RESPONSE:
                LoginHandler.handle(frame.getBody());
                break;
            case LOGOUT_RESPONSE:
                LogoutHandler.handle(frame.getBody());
                break;
            case HEART_BEAT_RESPONSE:
                HeartBeatHandler.handle();
                break;
            case SYNC_RESPONSE:
                SyncDataHandler.handle(frame.getBody());
                break;
            case SEND_MESSAGE_RESPONSE:
                SendMessageHandler.handle(frame.getBody());
                break;
            case MESSAGE_PUSH:
                MessageHandler.handle(frame.getBody());
                break;
            case DELETE_MESSAGE_RESPONSE:
                DeleteMessageHandler.handle(frame.getBody());
                break;
            // Unknown commands are logged at verbose level and dropped, and the connection stays
            // up.
            default:
                Logger.log("ChatConnection", "Unexpected frame " + frame.getCommand());
        }
    }

    /**
     * One per socket. Callbacks of a socket that is no longer the current one are ignored.
     */
    private class Listener extends WebSocketListener {

        /**
         * Fixed for each socket, so a failure reports the flag of the connect call that opened
         * that socket.
         */
        private final boolean showErrorMessage;

        Listener(boolean showErrorMessage) {
            this.showErrorMessage = showErrorMessage;
        }

        @Override
        public void onOpen(WebSocket socket, Response response) {
            synchronized (ChatConnection.this) {
                // A late open from a replaced socket is dropped here, so it cannot mark the newer
                // connection as connected.
                if (socket != webSocket) {
                    return;
                }
                state = State.CONNECTED;
                connectedOnce = true;
                lost = false;
            }
            // Sent after the monitor is released, so receivers do not run while it is held.
            BroadcastHub.getInstance().sendBroadcast(new Intent("kChatClientConnectedNotification"));
        }

        @Override
        public void onMessage(WebSocket socket, ByteString bytes) {
            // Read without the lock because webSocket is volatile; a frame from a socket already
            // replaced is discarded.
            if (socket != webSocket) {
                return;
            }
            try {
                // Each binary message is parsed as one whole Frame; text messages go to the base
                // class's onMessage(String), which does nothing.
                dispatch(Frame.parseFrom(bytes.toByteArray()));
            } catch (InvalidProtocolBufferException e) {
                Logger.log("ChatConnection", "Unreadable frame: " + e.getMessage());
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            // Answers the server's close with a normal close from this side, which completes the
            // close handshake.
            socket.close(1000, null);
            // An empty reason is a plain close, which does not reconnect.
            end(socket, reason.isEmpty() ? null : reason, false);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            // The throwable's text becomes the reason, so a failure always carries a non-null
            // reason.
            end(socket, String.valueOf(t), true);
        }

        private void end(WebSocket socket, String reason, boolean failed) {
            boolean wasConnecting;
            synchronized (ChatConnection.this) {
                if (socket != webSocket) {
                    return;
                }
                // Read before state is overwritten, so end can tell a failed dial from an open
                // connection that dropped.
                wasConnecting = state == State.CONNECTING;
                webSocket = null;
                state = State.CLOSED;
                // Set even for a server close with no reason; only disconnect and a later open
                // clear it.
                lost = true;
            }

            // Example: a connect that fails before opening sends ConnectFailed with the error text
            // and showErrorMessage; a failure after onOpen, or any server close, sends
            // ConnectClosed with the reason instead.
            if (failed && wasConnecting) {
                Intent intent = new Intent("kChatClientConnectFailedNotification");
                intent.putExtra("showErrorMessage", showErrorMessage);
                intent.putExtra("error", reason);
                BroadcastHub.getInstance().sendBroadcast(intent);
            } else {
                Intent intent = new Intent("kChatClientConnectClosedNotification");
                intent.putExtra("reason", reason);
                BroadcastHub.getInstance().sendBroadcast(intent);
            }
        }
    }
}
