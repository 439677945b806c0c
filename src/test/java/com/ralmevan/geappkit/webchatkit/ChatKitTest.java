/*
 * Tests the chat kit's singletons directly, with no screens involved. signIn logs in to the REST
 * API, stores the account, opens the chat store for that user and logs in to chat. Peer objects
 * connect as other users and send or read raw protocol messages. The tests then await the effects
 * of pushes, syncs, reconnects and refusals on ChatStore, ChatListCache, ChatConnection and
 * AuthenticateCenter, which share state across the whole process.
 */
package com.ralmevan.geappkit.webchatkit;

import static co.ralmevan.assistant.AppProcess.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import co.ralmevan.assistant.AppProcess;
import co.ralmevan.assistant.AppProcess.Peer;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.appkit.broadcast.BroadcastHub;
import com.ralmevan.geappkit.util.ChatTimeFormatter;
import com.ralmevan.geappkit.webchatkit.api.ImageApiClient;
import com.ralmevan.geappkit.webchatkit.cache.ChatListCache;
import com.ralmevan.geappkit.webchatkit.cache.ChatMessageManager;
import com.ralmevan.geappkit.webchatkit.center.AuthenticateCenter;
import com.ralmevan.geappkit.webchatkit.center.HeartBeatCenter;
import com.ralmevan.geappkit.webchatkit.center.MessageCenter;
import com.ralmevan.geappkit.webchatkit.chat.MessageStatus;
import com.ralmevan.geappkit.webchatkit.client.ChatConnection;
import com.ralmevan.geappkit.webchatkit.client.ChatMessageType;
import com.ralmevan.geappkit.webchatkit.client.proto.message.ChatMessage;
import com.ralmevan.geappkit.webchatkit.client.proto.message.Command;
import com.ralmevan.geappkit.webchatkit.client.proto.message.MessagePushBody;
import com.ralmevan.geappkit.webchatkit.controller.ChatController;
import com.ralmevan.geappkit.webchatkit.database.ChatStore;
import com.ralmevan.geappkit.webchatkit.errorcode.ChatLoginErrorCode;
import com.ralmevan.geappkit.webchatkit.models.ImageMessage;
import com.ralmevan.geappkit.webchatkit.models.ImageRef;
import com.ralmevan.geappkit.webchatkit.providers.FileProvider;
import com.ralmevan.geappkit.webchatkit.util.ChatImageUtils;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.api.response.ApiResponse;
import com.ralmevan.geclassifiedkit.session.AccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.TimerTask;

/**
 * The chat kit as the Application wires it, in a process of its own against the stand-in
 * servers. Bob uses the kit; Alice and Carol are plain protocol clients.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChatKitTest extends AppProcess.EachTest {

    /**
     * User ids for the peers; NOBODY is used as a receiver whose messages are expected to fail.
     */
    private static final int ALICE = 1, CAROL = 3, NOBODY = 999;

    @Before
    public void setUp() {
        // With lazy loading on, asking for the application creates it, so the Application's set-up
        // runs before each test.
        RuntimeEnvironment.getApplication();
    }

    @Test
    public void aTextArrivesByPushWhileConnectedAndBySyncAfterReconnecting() throws Exception {
        signIn("bob");
        Peer alice = new Peer("alice");

        // 2 is the user id of bob, who is signed in through the kit.
        alice.sendText(2, "hello");
        await(() -> ChatStore.getInstance().getMessagesForUser(ALICE).size() == 1
                && ChatListCache.getInstance().findItem(ALICE) != null);
        // No conversation is open, so the pushed message counts as unread.
        assertEquals(1, ChatListCache.getInstance().findItem(ALICE).getUnreadCount());

        // A message sent while disconnected can reach the kit only through the sync that follows
        // the next chat login.
        ChatConnection.getInstance().disconnect();
        alice.sendText(2, "still there?");
        AuthenticateCenter.getInstance().login(AccountManager.getInstance().getUsername());
        await(() -> ChatStore.getInstance().getMessagesForUser(ALICE).size() == 2);
        assertEquals("still there?", ChatStore.getInstance().getMessagesForUser(ALICE).get(1).getContent());
    }

    @Test
    public void aDeletedConversationDoesNotComeBackOnTheNextSync() throws Exception {
        signIn("bob");
        Peer alice = new Peer("alice");
        alice.sendText(2, "old");
        await(() -> ChatListCache.getInstance().findItem(ALICE) != null);

        // As MessageFragment deletes a conversation.
        int lastId = ChatStore.getInstance().getLastMessageIdForUser(ALICE);
        // Deletes locally first, then sends the server a marker up to the last message id the kit
        // has seen.
        ChatController.getInstance().deleteChat(ChatListCache.getInstance().findItem(ALICE));
        MessageCenter.getInstance().sendDeleteMarker(ALICE, lastId);
        // Waits until no delete marker for ALICE is pending in the store before the connection is
        // dropped.
        await(() -> ChatStore.getInstance().getDeleteMarker(ALICE) == null);

        ChatConnection.getInstance().disconnect();
        alice.sendText(2, "new");
        AuthenticateCenter.getInstance().login(AccountManager.getInstance().getUsername());
        await(() -> ChatListCache.getInstance().findItem(ALICE) != null);
        // Only the message sent after the marker comes back; old stays deleted.
        assertEquals(1, ChatStore.getInstance().getMessagesForUser(ALICE).size());
        assertEquals("new", ChatStore.getInstance().getMessagesForUser(ALICE).get(0).getContent());
    }

    @Test
    public void aSecondLoginOfTheSameAccountLogsTheFirstOut() throws Exception {
        signIn("bob");
        // A second chat login of bob from another client, which leads to the kit's own session
        // being logged out.
        new Peer("bob");
        await(AuthenticateCenter.getInstance()::isDuplicatedLogout);
        assertFalse(AuthenticateCenter.getInstance().isLoggedIn());
        assertFalse(ChatConnection.getInstance().isOpen());
    }

    @Test
    public void aLostHeartbeatLeadsToAReconnect() throws Exception {
        signIn("bob");
        // A one-element array, so the anonymous receiver can update the count.
        final int[] connected = {0};
        BroadcastReceiver counter = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                connected[0]++;
            }
        };
        // Counts every connected notification sent after the first sign-in.
        BroadcastHub.getInstance().registerReceiver(counter, new IntentFilter("kChatClientConnectedNotification"));

        // The last reply is long past when the next tick (due every 30 s, so run here at once) comes.
        Field last = HeartBeatCenter.class.getDeclaredField("lastHeartBeatTime");
        last.setAccessible(true);
        // Sets the last heartbeat reply 91 seconds into the past, so the next tick finds the reply
        // overdue.
        last.setInt(HeartBeatCenter.getInstance(), ChatTimeFormatter.currentTime() - 91);
        Constructor<?> task = Class.forName(HeartBeatCenter.class.getName() + "$HeartBeatTask")
                .getDeclaredConstructor(HeartBeatCenter.class);
        task.setAccessible(true);
        ((TimerTask) task.newInstance(HeartBeatCenter.getInstance())).run();

        // Exactly one reconnect, followed by a fresh chat login.
        await(() -> connected[0] == 1 && AuthenticateCenter.getInstance().isLoggedIn());
        BroadcastHub.getInstance().unregisterReceiver(counter);
    }

    @Test
    public void anImageMessageUploadsAndDownloads() throws Exception {
        signIn("bob");
        Peer alice = new Peer("alice");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The same JPEG bytes are uploaded and later compared with the downloaded file.
        byte[] jpeg = ChatImageUtils.compressToJpeg(bitmap);

        // As the conversation screen sends an image: the pending entry holds the file's name.
        Files.write(new File(FileProvider.getImageDirectory(), "pending.jpg").toPath(), jpeg);
        // The pending send entry's content is the file name, not the image data.
        int localId = ChatStore.getInstance().insertSendMessage(ChatMessage.newBuilder().setReceiverId(ALICE)
                .setType(ChatMessageType.ChatMessageTypeImage.getValue()).setContent("pending.jpg").build());
        final ImageRef[] uploaded = {null};
        // onError leaves uploaded null, so a failed upload shows only as the await below timing
        // out.
        ImageApiClient.getInstance().uploadImage(ALICE, jpeg, new ApiCallback<ImageRef>() {
            @Override
            public void onSuccess(ImageRef result) {
                uploaded[0] = result;
            }

            @Override
            public void onError(ApiError error) {
            }
        });
        await(() -> uploaded[0] != null);
        ImageMessage content = new ImageMessage();
        content.setImageId(uploaded[0].getId());
        content.setThumbnail(ChatImageUtils.encodeThumbnail(bitmap));
        // The message body is the JSON holding the uploaded image's id and the thumbnail, sent
        // with the local id so the kit can match the server's reply to the entry.
        MessageCenter.getInstance().sendMessage(localId, ALICE, (byte) ChatMessageType.ChatMessageTypeImage.getValue(), content.toJson());

        // Blocks until alice receives the next message push; the server's message id names the
        // local image file.
        int messageId = MessagePushBody.parseFrom(alice.next(Command.MESSAGE_PUSH)).getMessage().getMessageId();
        File image = FileProvider.getInstance().getImageFile(messageId);
        await(image::exists);

        // Without the local copy, opening the conversation downloads it again.
        assertTrue(image.delete());
        ChatMessageManager.getInstance().setCurrentChatId(ALICE);
        // Setting the current chat makes the kit fetch the missing image for that conversation.
        await(image::exists);
        assertArrayEquals(jpeg, Files.readAllBytes(image.toPath()));
    }

    @Test
    public void aRejectedLoginDisconnectsAndKeepsItsErrorCode() throws Exception {
        // No chat account exists for this name, so the login is refused.
        AuthenticateCenter.getInstance().login("nobody");
        await(() -> AuthenticateCenter.getInstance().getLoginErrorCode() == ChatLoginErrorCode.ChatLoginErrorCodeFailed
                && !ChatConnection.getInstance().isOpen());
        assertFalse(AuthenticateCenter.getInstance().isLoggedIn());
    }

    @Test
    public void aRefusedSendIsMarkedBlockedOrFailed() throws Exception {
        // Logs in as carol, so that blockUser runs with her token and she blocks user 2; signIn
        // below then switches the client to bob.
        apiLogin("carol");
        final boolean[] blocked = {false};
        ApiClient.getInstance().blockUser(2, new ApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                blocked[0] = result;
            }

            @Override
            public void onError(ApiError error) {
            }
        });
        await(() -> blocked[0]);
        signIn("bob");

        int toCarol = sendText(CAROL);
        int toNobody = sendText(NOBODY);
        // A send to a user who blocked the sender gets the blocked status, and a send to an
        // unknown id gets the failed status.
        await(() -> ChatStore.getInstance().getSendMessage(toCarol).getStatus() == MessageStatus.ChatMessageStatusSendBlocked
                && ChatStore.getInstance().getSendMessage(toNobody).getStatus() == MessageStatus.ChatMessageStatusSendFailed);
    }

    // ---- helpers

    /** Sends a text through the kit as the conversation screen does; returns its local id. */
    private static int sendText(int to) {
        // Stores the outgoing entry first, so the returned local id ties the server's reply to
        // that entry.
        int localId = ChatStore.getInstance().insertSendMessage(ChatMessage.newBuilder().setReceiverId(to).setContent("hi").build());
        MessageCenter.getInstance().sendMessage(localId, to, (byte) ChatMessageType.ChatMessageTypeText.getValue(), "hi");
        return localId;
    }

    private static ApiResponse apiLogin(String username) throws Exception {
        final ApiResponse[] response = {null};
        ApiClient.getInstance().login(username, username + "-pass", new ApiCallback<ApiResponse>() {
            @Override
            public void onSuccess(ApiResponse result) {
                response[0] = result;
            }

            @Override
            public void onError(ApiError error) {
            }
        });
        await(() -> response[0] != null);
        // Rebuilds the API client with the new token, so later calls are made as this user.
        ApiClient.getInstance().rebuildClient(response[0].getToken());
        return response[0];
    }

    /** Signs in as the app does, then opens the chat store and logs in to chat as Application does. */
    private static void signIn(String username) throws Exception {
        ApiResponse response = apiLogin(username);
        // The chat login and the store below take their user id and name from the stored account.
        AccountManager.getInstance().login(response.getAccount(), response.getToken());
        ChatController.getInstance().openForUser(AccountManager.getInstance().getUserId());
        AuthenticateCenter.getInstance().login(AccountManager.getInstance().getUsername());
        // Returns only once chat login succeeded, so every test starts connected.
        await(AuthenticateCenter.getInstance()::isLoggedIn);
    }
}
