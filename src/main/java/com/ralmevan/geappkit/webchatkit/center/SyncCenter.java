/*
 * Fetches messages stored on the server since the last local message, in pages of up to 1000.
 * requestSync sends the last stored message id, the page limit and every stored delete marker.
 * Each reply clears the returned markers, passes each message to ChatController, acknowledges the
 * accepted ids in one SyncAckRequest and asks for the next page when the page was full.
 * syncFinished becomes true on a short page and is reset by AuthenticateCenter on each new
 * connection.
 */
package com.ralmevan.geappkit.webchatkit.center;

import android.content.Intent;

import com.ralmevan.geappkit.appkit.broadcast.BroadcastHub;
import com.ralmevan.geappkit.webchatkit.controller.ChatController;
import com.ralmevan.geappkit.webchatkit.client.ChatConnection;
import com.ralmevan.geappkit.webchatkit.client.proto.message.ChatMessage;
import com.ralmevan.geappkit.webchatkit.client.proto.message.DeleteMarker;
import com.ralmevan.geappkit.webchatkit.client.protocol.SyncDataHandler.SyncDataEvent;
import com.ralmevan.geappkit.webchatkit.client.protocol.packet.SyncAckRequest;
import com.ralmevan.geappkit.webchatkit.client.protocol.packet.SyncRequest;
import com.ralmevan.geappkit.webchatkit.client.protocol.packet.SyncResponse;
import com.ralmevan.geappkit.webchatkit.database.ChatStore;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SyncCenter {

    private static final Object lock = new Object();
    private static SyncCenter instance;

    /**
     * Set true by a reply with fewer than 1000 messages and back to false by resetSyncFinished.
     */
    private boolean syncFinished;

    public static SyncCenter getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new SyncCenter();
            }

            return instance;
        }
    }

    private SyncCenter() {
        // Nothing to do here
    }

    public void register() {
        EventBus.getDefault().register(this);
    }

    public void resetSyncFinished() {
        syncFinished = false;
    }

    public void requestSync() {
        SyncRequest sync = new SyncRequest();
        // The last stored message id is the starting point of this page.
        sync.builder().setLastMessageId(ChatStore.getInstance().getLastMessageId());
        // The same 1000 is used below to decide whether another page is needed and whether the
        // sync is finished.
        sync.builder().setLimit(1000);

        for (DeleteMarker deleteMarker : ChatStore.getInstance().getAllDeleteMarkers()) {
            sync.builder().addDeleteMarker(deleteMarker);
        }

        ChatConnection.getInstance().send(sync);
    }

    @Subscribe
    public void onSyncDataMessageEvent(SyncDataEvent syncDataEvent) {
        SyncResponse response = syncDataEvent.packet;

        List<DeleteMarker> deleteMarkerList = response.getBody().getDeleteMarkerList();
        if (deleteMarkerList.size() > 0) {
            for (DeleteMarker deleteMarker : deleteMarkerList) {
                ChatStore.getInstance().clearDeleteMarkerUpTo(deleteMarker.getUserId(), deleteMarker.getMessageId());
            }
        }

        List<ChatMessage> messageList = response.getBody().getMessageList();
        if (messageList.size() > 0) {
            // One ack per page; it is sent even if no message in the page was accepted.
            SyncAckRequest ack = new SyncAckRequest();

            for (ChatMessage message : messageList) {
                boolean result = ChatController.getInstance().receiveMessage(message, 0);

                if (result) {
                    ack.builder().addMessageId(message.getMessageId());
                }
            }

            ChatConnection.getInstance().send(ack);

            // A full page means more messages may be waiting on the server
            if (messageList.size() >= 1000) {
                // Example: 1000 messages arrive, so another request goes out from the newest
                // stored id and syncFinished stays false.
                requestSync();
            }
        }

        // Example: 400 messages, or an empty page with no ack sent, sets syncFinished to true.
        if (messageList.size() < 1000) {
            syncFinished = true;
        }

        // Sent after every reply, including each full page, so listeners may see several
        // broadcasts before syncFinished is true.
        Intent intent = new Intent("kSyncCenterDidSyncedNotification");
        BroadcastHub.getInstance().sendBroadcast(intent);
    }

}
