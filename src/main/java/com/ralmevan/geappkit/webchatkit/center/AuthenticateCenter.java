/*
 * Tracks whether the chat connection is logged in and drives the login and logout exchanges. login
 * stores the account and opens a fresh connection. When the connection reports it is open,
 * connectedReceiver clears earlier state and sends a LoginRequest with that account. The login
 * reply arrives through EventBus: success marks the session logged in, starts a sync and
 * broadcasts; failure disconnects and broadcasts the failure. A logout reply clears the flag,
 * disconnects and flags a duplicated logout, and none of this works until register has subscribed
 * the instance.
 */
package com.ralmevan.geappkit.webchatkit.center;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralmevan.geappkit.appkit.broadcast.BroadcastHub;
import com.ralmevan.geappkit.webchatkit.client.ChatConnection;
import com.ralmevan.geappkit.webchatkit.errorcode.ChatLoginErrorCode;
import com.ralmevan.geappkit.webchatkit.errorcode.ChatLogoutErrorCode;
import com.ralmevan.geappkit.webchatkit.client.protocol.LoginHandler.LoginEvent;
import com.ralmevan.geappkit.webchatkit.client.protocol.LogoutHandler.LogoutEvent;
import com.ralmevan.geappkit.webchatkit.client.protocol.packet.LoginRequest;
import com.ralmevan.geappkit.webchatkit.client.protocol.packet.LogoutRequest;
import com.ralmevan.geappkit.webchatkit.client.protocol.packet.LogoutResponse;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AuthenticateCenter {

    private static final Object lock = new Object();
    private static AuthenticateCenter instance;

    /**
     * Read by MessageCenter to decide whether to send; set true only by a successful login reply,
     * and cleared by logout, a logout reply, a closed connection or a new connection.
     */
    private boolean loggedIn;
    /**
     * Set only when a logout reply carries the Duplicated code, and cleared again on the next
     * connection.
     */
    private boolean duplicatedLogout;
    /**
     * Reads Succeed until a login reply reports otherwise, and is set back to Succeed on each new
     * connection.
     */
    private ChatLoginErrorCode loginErrorCode = ChatLoginErrorCode.ChatLoginErrorCodeSucceed;
    /**
     * Held so connectedReceiver can send it once the connection opens; login itself sends nothing.
     */
    private String account;

    /**
     * Created lazily under the static lock, so concurrent first calls still share one instance.
     */
    public static AuthenticateCenter getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new AuthenticateCenter();
            }

            return instance;
        }
    }

    private AuthenticateCenter() {
        // Nothing to do here
    }

    public void register() {
        // Until this runs, login and logout replies and connection broadcasts are not seen, so
        // login would connect but no LoginRequest would go out.
        EventBus.getDefault().register(this);

        BroadcastHub.getInstance().registerReceiver(connectedReceiver,
                new IntentFilter("kChatClientConnectedNotification"));

        BroadcastHub.getInstance().registerReceiver(closedReceiver,
                new IntentFilter("kChatClientConnectClosedNotification"));
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isDuplicatedLogout() {
        return duplicatedLogout;
    }

    public ChatLoginErrorCode getLoginErrorCode() {
        return loginErrorCode;
    }

    public void login(String account) {
        this.account = account;

        // An open connection is closed first so that connect produces a new connected broadcast,
        // which is what triggers the LoginRequest with this account.
        if (ChatConnection.getInstance().isOpen()) {
            ChatConnection.getInstance().disconnect();
        }

        ChatConnection.getInstance().connect();
    }

    public void logout() {
        // Cleared before the request goes out, so sendMessage and sendDeleteMarker stop sending at
        // once, even if no logout reply arrives.
        loggedIn = false;

        LogoutRequest logout = new LogoutRequest();
        ChatConnection.getInstance().send(logout);
    }

    @Subscribe
    public void onLoginMessageEvent(LoginEvent loginEvent) {
        // Recorded before the branch so getLoginErrorCode reports the reason on failure as well as
        // on success.
        loginErrorCode = ChatLoginErrorCode.fromValue(loginEvent.packet.getBody().getErrorCode());
        if (loginEvent.packet.getBody().getErrorCode() ==
                ChatLoginErrorCode.ChatLoginErrorCodeSucceed.getValue()) {
            loggedIn = true;

            // Sync is requested only after a successful reply, so the SyncRequest goes out on a
            // logged-in session.
            SyncCenter.getInstance().requestSync();

            Intent intent = new Intent("kChatAuthenticateCenterDidLoginNotification");
            BroadcastHub.getInstance().sendBroadcast(intent);
        } else {
            // HeartBeatCenter listens for the failure broadcast below and stops its timer.
            ChatConnection.getInstance().disconnect();

            Intent intent = new Intent("kChatAuthenticateCenterDidLoginFailedNotification");
            BroadcastHub.getInstance().sendBroadcast(intent);
        }
    }

    @Subscribe
    public void onLogoutMessageEvent(LogoutEvent logoutEvent) {
        LogoutResponse response = logoutEvent.packet;

        // Cleared whatever error code the reply carries.
        loggedIn = false;

        ChatConnection.getInstance().disconnect();

        if (response.getBody().getErrorCode() ==
                ChatLogoutErrorCode.ChatLogoutErrorCodeDuplicated.getValue()) {
            // Only the Duplicated code sets the flag and broadcasts; any other logout reply just
            // disconnects.
            duplicatedLogout = true;

            Intent intent = new Intent("kChatAuthenticateCenterDidLogoutDuplicatedNotification");
            BroadcastHub.getInstance().sendBroadcast(intent);
        }
    }

    private BroadcastReceiver connectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // State from the previous session is cleared before the request goes out; loggedIn
            // stays false until the login reply arrives.
            resetState();

            LoginRequest login = new LoginRequest();
            login.builder().setAccount(account);
            ChatConnection.getInstance().send(login);
        }
    };

    private BroadcastReceiver closedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loggedIn = false;
        }
    };

    private void resetState() {
        loggedIn = false;
        duplicatedLogout = false;
        // Also resets SyncCenter so a new session reports its own sync from the start.
        loginErrorCode = ChatLoginErrorCode.ChatLoginErrorCodeSucceed;

        SyncCenter.getInstance().resetSyncFinished();
    }

}
