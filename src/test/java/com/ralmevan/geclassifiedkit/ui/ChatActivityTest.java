/*
 * Drives ChatActivity and the message tab with the signed-in app user on one side and a Peer on
 * the other, which is a protocol client that sends messages and waits for pushes. The tests open
 * chats from a listing, from the message tab or by building the activity directly, and check what
 * arrives at the peer, what shows on screen and what ChatListCache and ChatStore hold. Several
 * tests disconnect ChatConnection and log in again through AuthenticateCenter, which makes the app
 * sync messages sent while it was offline. The image tests check that a row reused while scrolling
 * shows no picture from an earlier message.
 */
package com.ralmevan.geclassifiedkit.ui;

import static co.ralmevan.assistant.AppProcess.await;
import static co.ralmevan.assistant.AppProcess.hasRow;
import static co.ralmevan.assistant.AppProcess.next;
import static co.ralmevan.assistant.AppProcess.row;
import static co.ralmevan.assistant.AppProcess.started;
import static co.ralmevan.assistant.AppProcess.tab;
import static co.ralmevan.assistant.AppProcess.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import co.ralmevan.assistant.AppProcess;
import co.ralmevan.assistant.AppProcess.Peer;

import com.ralmevan.geappkit.appkit.broadcast.BroadcastHub;
import com.ralmevan.geappkit.webchatkit.cache.ChatListCache;
import com.ralmevan.geappkit.webchatkit.cache.ChatMessageManager;
import com.ralmevan.geappkit.webchatkit.center.AuthenticateCenter;
import com.ralmevan.geappkit.webchatkit.chat.ChatUser;
import com.ralmevan.geappkit.webchatkit.chat.MessageStatus;
import com.ralmevan.geappkit.webchatkit.client.ChatConnection;
import com.ralmevan.geappkit.webchatkit.client.ChatMessageType;
import com.ralmevan.geappkit.webchatkit.client.proto.message.ChatMessage;
import com.ralmevan.geappkit.webchatkit.client.proto.message.Command;
import com.ralmevan.geappkit.webchatkit.client.proto.message.MessagePushBody;
import com.ralmevan.geappkit.webchatkit.database.ChatStore;
import com.ralmevan.geappkit.webchatkit.models.ImageMessage;
import com.ralmevan.geappkit.webchatkit.util.ChatImageUtils;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.session.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The conversation screen with two signed-in users: one uses the app, the other is a plain chat
 * protocol client on the stand-in chat server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChatActivityTest extends AppProcess.EachTest {

    /**
     * The chat user ids of the two accounts; they are used as recipients in Peer.send and as keys
     * in ChatListCache and ChatStore.
     */
    private static final int ALICE = 1, BOB = 2;

    @Test
    public void aTextSentFromAListingGetsItsReplyOnScreen() throws Exception {
        Activity main = signIn("alice");
        Peer bob = new Peer("bob");

        // The listing is opened from the first tab's list; the chat button is clicked only once it
        // is shown, since the listing screen may not have finished loading before that.
        row(tab(main).findViewById(R.id.recycler_view), "Lenovo ThinkPad X1 Carbon").performClick();
        Activity classified = next(main, ClassifiedActivity.class);
        await(() -> classified.findViewById(R.id.classified_chat_button).isShown());
        classified.findViewById(R.id.classified_chat_button).performClick();
        Activity chat = next(classified, ChatActivity.class);

        send(chat, "Is it still for sale?");
        // Bob's peer blocks until a MESSAGE_PUSH arrives, and the content of that push must be
        // exactly the text Alice typed.
        assertEquals("Is it still for sale?", MessagePushBody.parseFrom(bob.next(Command.MESSAGE_PUSH)).getMessage().getContent());
        // Her own row shows her avatar.
        assertTrue(ChatMessageManager.getInstance().getMessages().get(0).getTextMessage().getAvatar().endsWith(".jpg"));
        bob.send(ALICE, ChatMessageType.ChatMessageTypeText, "Yes, come by tomorrow");
        await(() -> visibleTexts(chat.getWindow().getDecorView()).contains("Yes, come by tomorrow"));
    }

    /**
     * A listing card, a user card and a text are sent in that order; the badge must count all
     * three before the conversation is opened.
     */
    @Test
    public void aReceivedConversationIsUnreadUntilOpenedAndShowsItsCards() throws Exception {
        Activity main = signIn("bob");
        Peer alice = new Peer("alice");
        alice.send(BOB, ChatMessageType.ChatMessageTypeListing, "{\"id\":2,\"title\":\"Lenovo ThinkPad X1 Carbon\",\"price\":900,\"currency_symbol\":\"$\"}");
        alice.send(BOB, ChatMessageType.ChatMessageTypeUser, "{\"id\":3,\"username\":\"carol\"}");
        alice.send(BOB, ChatMessageType.ChatMessageTypeText, "Would you take 800?");

        RecyclerView chats = messageTab(main);
        // The first lookup waits for the conversation row to appear before the badge is read.
        row(chats, "Would you take 800?");
        assertEquals("3", ((TextView) main.findViewById(co.ralmevan.assistant.R.id.message_badge_text_view)).getText().toString());

        row(chats, "Would you take 800?").performClick();
        Activity chat = next(main, ChatActivity.class);
        await(() -> visibleTexts(chat.getWindow().getDecorView()).containsAll(Arrays.asList(
                "Would you take 800?", "Lenovo ThinkPad X1 Carbon", "$900", "carol")));
        // Opening the conversation must reset Alice's unread count to 0.
        assertEquals(0, ChatListCache.getInstance().findItem(ALICE).getUnreadCount());

        send(chat, "Make it 850");
        assertEquals("Make it 850", MessagePushBody.parseFrom(alice.next(Command.MESSAGE_PUSH)).getMessage().getContent());
    }

    @Test
    public void aPhotoGoesOutAsAnImageTheOtherSideCanFetch() throws Exception {
        Activity main = signIn("alice");
        Peer bob = new Peer("bob");
        ChatUser user = new ChatUser();
        user.setId(BOB);
        user.setUsername("bob");
        // The chat is built straight from an intent, without going through a listing.
        Activity chat = Robolectric.buildActivity(ChatActivity.class, ChatActivity.newIntent(main, user)).setup().get();

        // A 40 by 30 JPEG is written to the cache dir so that the picked file has known dimensions
        // to check on the receiving side.
        File photo = new File(chat.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        chat.findViewById(R.id.chat_photo_button).performClick();
        // The intent started by the photo button gets an OK result carrying the file's URI, as if
        // the user had picked it.
        Intent pick = started(chat);
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        ChatMessage message = MessagePushBody.parseFrom(bob.next(Command.MESSAGE_PUSH)).getMessage();
        assertEquals(ChatMessageType.ChatMessageTypeImage.getValue(), message.getType());
        // The image id in the pushed message's JSON is the key for fetching the upload over HTTP
        // below.
        int imageId = ImageMessage.fromJson(message.getContent()).getImageId();
        try (Response response = new OkHttpClient().newCall(new Request.Builder()
                .url(System.getProperty("assistant.chatHttpUrl") + "/media/chat/" + imageId + ".jpg").build()).execute()) {
            Bitmap received = BitmapFactory.decodeStream(response.body().byteStream());
            // Decoding the fetched bytes must give the original 40 by 30 size.
            assertEquals(40, received.getWidth());
            assertEquals(30, received.getHeight());
        }
    }

    @Test
    public void aConversationDeletedInTheMessageTabDoesNotComeBackOnSync() throws Exception {
        Activity main = signIn("bob");
        new Peer("alice").send(BOB, ChatMessageType.ChatMessageTypeText, "old news");
        RecyclerView chats = messageTab(main);
        row(chats, "old news").performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !hasRow(chats, "old news"));

        final int[] synced = {0};
        // The receiver is registered before reconnecting, so the sync broadcast cannot be missed;
        // the counter only tells the test that at least one sync has finished.
        BroadcastHub.getInstance().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synced[0]++;
            }
        }, new IntentFilter("kSyncCenterDidSyncedNotification"));
        // Disconnecting and logging in again through AuthenticateCenter triggers the sync this
        // test checks.
        ChatConnection.getInstance().disconnect();
        AuthenticateCenter.getInstance().login(AccountManager.getInstance().getUsername());
        await(() -> synced[0] > 0);
        // After the sync the deleted conversation must not be back in the cache or in the list.
        assertNull(ChatListCache.getInstance().findItem(ALICE));
        assertFalse(hasRow(chats, "old news"));
    }

    @Test
    public void anOwnMessageArrivingBySyncKeepsTheShownOnes() throws Exception {
        Activity main = signIn("bob");
        new Peer("alice").send(BOB, ChatMessageType.ChatMessageTypeText, "hello");
        // Waiting until the conversation exists in the cache ensures the activity opens with
        // "hello" available to show.
        await(() -> ChatListCache.getInstance().findItem(ALICE) != null);
        ChatUser user = new ChatUser();
        user.setId(ALICE);
        user.setUsername("alice");
        Activity chat = Robolectric.buildActivity(ChatActivity.class, ChatActivity.newIntent(main, user)).setup().get();
        await(() -> visibleTexts(chat.getWindow().getDecorView()).contains("hello"));

        // Sent from another device of Bob's while this one was offline; it comes in by sync.
        ChatConnection.getInstance().disconnect();
        Peer otherDevice = new Peer("bob");
        otherDevice.send(ALICE, ChatMessageType.ChatMessageTypeText, "sent from my tablet");
        // Waiting for the send response before closing ensures the server has accepted the message
        // before this device reconnects and syncs.
        otherDevice.next(Command.SEND_MESSAGE_RESPONSE);
        otherDevice.close();
        AuthenticateCenter.getInstance().login(AccountManager.getInstance().getUsername());

        await(() -> visibleTexts(chat.getWindow().getDecorView()).contains("sent from my tablet"));
        // The synced message must be added to those already shown, not replace them.
        assertTrue(visibleTexts(chat.getWindow().getDecorView()).contains("hello"));
    }

    @Test
    public void aReusedRowShowsNoOtherPictureForAReceivedImageNotLoaded() throws Exception {
        Activity main = signIn("bob");
        sendImages(new Peer("alice"), BOB);
        // Six images are expected in the store, the first without a thumbnail and five with one,
        // before the conversation is opened.
        await(() -> ChatStore.getInstance().getMessagesForUser(ALICE).size() == 6);
        // The first message has no thumbnail and its download failed, so its row must show no
        // picture even when the view is reused from another image row.
        assertNull(firstPicture(main));
    }

    @Test
    public void aReusedRowShowsNoOtherPictureForASentImageNotLoaded() throws Exception {
        Activity main = signIn("bob");
        // Sent from another device of Bob's while this one was offline; they come in by sync.
        ChatConnection.getInstance().disconnect();
        Peer otherDevice = new Peer("bob");
        sendImages(otherDevice, ALICE);
        otherDevice.close();
        AuthenticateCenter.getInstance().login(AccountManager.getInstance().getUsername());
        await(() -> ChatStore.getInstance().getMessagesForUser(ALICE).size() == 6);
        assertNull(firstPicture(main));
    }

    // ---- helpers

    /** Starts the app and signs in on the screen it opens; waits for chat. */
    private static Activity signIn(String username) throws Exception {
        // Returns only after chat is also logged in, so that tests can send and receive at once.
        Activity main = AppProcess.signedIn(username);
        await(AuthenticateCenter.getInstance()::isLoggedIn);
        return main;
    }

    private static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_input)).setText(text);
        chat.findViewById(R.id.chat_send_button).performClick();
        // Idling lets the work started by the click run before the caller checks the peer or the
        // screen.
        AppProcess.idle();
    }

    /**
     * An image with no thumbnail (too large for one) whose upload the server no longer has, then
     * five with thumbnails.
     */
    private static void sendImages(Peer sender, int to) throws InterruptedException {
        ImageMessage image = new ImageMessage();
        image.setImageId(99);
        // The thumbnail is set after the first send, so message 0 goes out without one and
        // messages 1 to 5 carry the same 40 by 30 thumbnail: six messages in total.
        for (int i = 0; i < 6; i++) {
            sender.send(to, ChatMessageType.ChatMessageTypeImage, image.toJson());
            // Each send waits for the server's response, so the six messages are stored in order
            // before the next step.
            sender.next(Command.SEND_MESSAGE_RESPONSE);
            image.setThumbnail(ChatImageUtils.encodeThumbnail(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        }
    }

    /** Opens the conversation with Alice at its end and scrolls up row by row: the first row's picture. */
    private static Drawable firstPicture(Activity main) throws InterruptedException {
        ChatUser user = new ChatUser();
        user.setId(ALICE);
        user.setUsername("alice");
        Activity chat = Robolectric.buildActivity(ChatActivity.class, ChatActivity.newIntent(main, user)).setup().get();
        // Every message must have reached the download-failed status first, so that no late image
        // load can set a picture after the check.
        await(() -> ChatMessageManager.getInstance().getMessages().stream()
                .allMatch(m -> m.getStatus() == MessageStatus.ChatMessageStatusDownloadFailed));
        View row = null;
        // The rows are fetched from the last one, 5, down to 0, so the RecyclerView recycles views
        // while scrolling up; the row left at the end is the first message's.
        for (int i = 5; i >= 0; i--) {
            row = AppProcess.row((RecyclerView) chat.findViewById(R.id.chat_recycler_view), i);
        }
        return ((ImageView) row.findViewById(com.ralmevan.geappkit.R.id.image)).getDrawable();
    }

    /** The list of the message tab, after choosing the tab. */
    private static RecyclerView messageTab(Activity main) {
        // The tab is switched to messages first, and the list is then looked up inside the view
        // that showTab returns.
        return AppProcess.showTab(main, co.ralmevan.assistant.R.id.navigation_message).findViewById(R.id.recyclerView);
    }
}
