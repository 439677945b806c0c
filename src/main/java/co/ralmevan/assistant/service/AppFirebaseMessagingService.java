/*
 * Handles Firebase Cloud Messaging events. An incoming message wakes a paused chat connection, and
 * a refreshed registration token is handed to PushTokenManager.
 */
package co.ralmevan.assistant.service;

import com.ralmevan.geappkit.log.Logger;
import com.ralmevan.geappkit.webchatkit.client.ChatConnection;
import com.ralmevan.geclassifiedkit.session.PushTokenManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class AppFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Unpauses the connection only when it is already connected and the app is in the
        // foreground. The message content itself is never read.
        if (ChatConnection.getInstance().isConnected() && ChatConnection.getInstance().isAppForeground()) {
            ChatConnection.getInstance().setPaused(false);
        }
    }

    /**
     * Called if the FCM registration token is updated.
     */
    @Override
    public void onNewToken(String refreshedToken) {
        Logger.debug("FirebaseMessagingService", "Refreshed token");
        // Each new token replaces the stored one. The token value itself is kept out of the log.
        PushTokenManager.getInstance().setPushToken(refreshedToken);
    }
}
