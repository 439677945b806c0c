/*
 * Chat screen for one peer, named by the id and username carried in the intent. While resumed it
 * is ChatMessageManager's listener and current chat, and every event the manager reports makes it
 * copy the manager's messages into its own list and redraw. Sending first adds a pending message
 * to ChatStore and the manager under a local id, then hands the same id to MessageCenter, directly
 * for text and after ImageApiClient's upload for a photo. Rows are chosen by sender and message
 * type among eight layouts and holders.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.util.ChatTimeFormatter;
import com.ralmevan.geappkit.webchatkit.api.ImageApiClient;
import com.ralmevan.geappkit.webchatkit.cache.ChatMessageManager;
import com.ralmevan.geappkit.webchatkit.center.MessageCenter;
import com.ralmevan.geappkit.webchatkit.chat.AvatarHolder;
import com.ralmevan.geappkit.webchatkit.chat.ChatMessage;
import com.ralmevan.geappkit.webchatkit.chat.ChatUser;
import com.ralmevan.geappkit.webchatkit.chat.MessageStatus;
import com.ralmevan.geappkit.webchatkit.chat.TextMessage;
import com.ralmevan.geappkit.webchatkit.client.ChatMessageType;
import com.ralmevan.geappkit.webchatkit.controller.ChatController;
import com.ralmevan.geappkit.webchatkit.database.ChatStore;
import com.ralmevan.geappkit.webchatkit.models.ImageMessage;
import com.ralmevan.geappkit.webchatkit.models.ImageRef;
import com.ralmevan.geappkit.webchatkit.providers.FileProvider;
import com.ralmevan.geappkit.webchatkit.providers.UserProvider;
import com.ralmevan.geappkit.webchatkit.ui.view.ChatIncomingImageMessageViewHolder;
import com.ralmevan.geappkit.webchatkit.ui.view.ChatIncomingListingMessageViewHolder;
import com.ralmevan.geappkit.webchatkit.ui.view.ChatIncomingTextMessageViewHolder;
import com.ralmevan.geappkit.webchatkit.ui.view.ChatIncomingUserMessageViewHolder;
import com.ralmevan.geappkit.webchatkit.ui.view.ChatOutcomingImageMessageViewHolder;
import com.ralmevan.geappkit.webchatkit.ui.view.ChatOutcomingListingMessageViewHolder;
import com.ralmevan.geappkit.webchatkit.ui.view.ChatOutcomingTextMessageViewHolder;
import com.ralmevan.geappkit.webchatkit.ui.view.ChatOutcomingUserMessageViewHolder;
import com.ralmevan.geappkit.webchatkit.util.ChatImageUtils;
import com.ralmevan.geclassifiedkit.R;
import com.stfalcon.chatkit.messages.MessageHolders;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The conversation with one user: the messages ChatMessageManager holds for that user, redrawn on
 * each of its listener's events, a text box and a photo button that send through MessageCenter.
 * The conversation counts as read while it is shown.
 */
public class ChatActivity extends ApiErrorActivity implements ChatMessageManager.ChatMessageListener {

    /**
     * Intent extra keys, written by newIntent and read in onCreate.
     */
    private static final String EXTRA_USER_ID = "co.ralmevan.assistant.chat_user_id";
    private static final String EXTRA_USERNAME = "co.ralmevan.assistant.chat_username";
    /**
     * Request code for the photo picker, matched in onActivityResult.
     */
    private static final int REQUEST_PHOTO = 0;

    /**
     * Row layouts by view type: the message type (text, image, listing, user) for incoming
     * messages, and 4 more for the user's own.
     */
    private static final int[] ROW_LAYOUTS = {
            R.layout.chat_incoming_text_message, R.layout.chat_incoming_image_message,
            R.layout.chat_incoming_listing_message, R.layout.chat_incoming_user_message,
            R.layout.chat_outcoming_text_message, R.layout.chat_outcoming_image_message,
            R.layout.chat_outcoming_listing_message, R.layout.chat_outcoming_user_message};

    /**
     * The peer's id, 0 if the intent carried none; every send and the current chat id use it.
     */
    private int userId;
    /**
     * The adapter's own copy, refilled from ChatMessageManager on each reload; the adapter never
     * reads the manager directly.
     */
    private final List<ChatMessage> messages = new ArrayList<>();
    private RecyclerView recyclerView;
    private EditText inputEditText;

    public static Intent newIntent(Context context, ChatUser user) {
        Intent intent = new Intent(context, ChatActivity.class);
        // Only the id and name travel in the intent, not the whole ChatUser.
        intent.putExtra(EXTRA_USER_ID, user.getId());
        intent.putExtra(EXTRA_USERNAME, user.getUsername());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        userId = getIntent().getIntExtra(EXTRA_USER_ID, 0);
        setTitle(getIntent().getStringExtra(EXTRA_USERNAME));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.chat_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation at the bottom, next to the input.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new MessageAdapter());

        inputEditText = findViewById(R.id.chat_input);
        findViewById(R.id.chat_send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendText();
            }
        });
        findViewById(R.id.chat_photo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any app that can hand back an image may answer; the result is read in
                // onActivityResult.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_PHOTO);
            }
        });
    }

    /**
     * Opening the conversation loads it and marks it read; while it is displayed, arriving
     * messages stay read.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The listener goes in before the chat is made current, and reload runs after both, so the
        // list starts from the manager's state for this user.
        ChatMessageManager.getInstance().setListener(this);
        ChatMessageManager.getInstance().setCurrentChatId(userId);
        reload();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here until the next onResume no chat counts as displayed, though this screen stays
        // the listener.
        ChatMessageManager.getInstance().resetDisplayedChatId();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detached before reset, so nothing reset reports can reach this destroyed screen.
        ChatMessageManager.getInstance().setListener(null);
        ChatMessageManager.getInstance().reset();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All four checks are needed: a cancelled picker gives no data, and a result may carry no
        // URI.
        if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // If loading gives null, nothing is sent and no message row is added.
            Bitmap bitmap = ChatImageUtils.loadScaledBitmap(data.getData());
            if (bitmap != null) {
                sendImage(bitmap);
            }
        }
    }

    private void sendText() {
        // Text is trimmed; an empty or blank input sends nothing and leaves the box as it is.
        String text = inputEditText.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // The box clears before the send, so the pending row appears with the text already gone
        // from the input.
        inputEditText.setText(null);
        int localId = addPendingMessage(ChatMessageType.ChatMessageTypeText, text, null);
        // The local id of the pending message goes along with the send, and the type enum's value
        // is narrowed to a byte.
        MessageCenter.getInstance().sendMessage(localId, userId, (byte) ChatMessageType.ChatMessageTypeText.getValue(), text);
    }

    /**
     * The JPEG waits in the image directory under a name of its own, which is the pending
     * message's content, until the upload's id goes out in the message.
     */
    private void sendImage(final Bitmap bitmap) {
        // Compressed once; the same bytes are written to the file and uploaded.
        byte[] jpeg = ChatImageUtils.compressToJpeg(bitmap);
        // A random UUID keeps each photo's file name distinct.
        String fileName = UUID.randomUUID() + ".jpg";
        try (FileOutputStream out = new FileOutputStream(new File(FileProvider.getImageDirectory(), fileName))) {
            out.write(jpeg);
        } catch (IOException e) {
            // If the file cannot be written, the error text is shown and no pending message or
            // upload happens.
            showMessage(e.getLocalizedMessage());
            return;
        }
        // The pending row is added before the upload starts; localId is final so the callbacks can
        // use it.
        final int localId = addPendingMessage(ChatMessageType.ChatMessageTypeImage, fileName, bitmap);
        ImageApiClient.getInstance().uploadImage(userId, jpeg, new ApiCallback<ImageRef>() {
            @Override
            public void onSuccess(ImageRef result) {
                ImageMessage content = new ImageMessage();
                // On success the message content becomes JSON with the server's image id and a
                // thumbnail of the same bitmap, sent under the same local id the pending row has.
                content.setImageId(result.getId());
                content.setThumbnail(ChatImageUtils.encodeThumbnail(bitmap));
                MessageCenter.getInstance().sendMessage(localId, userId, (byte) ChatMessageType.ChatMessageTypeImage.getValue(), content.toJson());
            }

            @Override
            public void onError(ApiError error) {
                // A failed upload marks the pending message failed through ChatController, then
                // reports the error; nothing is sent.
                ChatController.getInstance().updateStatus(localId, MessageStatus.ChatMessageStatusSendFailed);
                handleError(error);
            }
        });
    }

    /**
     * Stores the message as pending and shows it under its local id, as ChatMessageManager
     * loads pending messages; returns the local id.
     */
    private int addPendingMessage(ChatMessageType type, String content, Bitmap image) {
        // The current user's id; the same comparison in getItemViewType puts this message on the
        // own side.
        int me = UserProvider.getInstance().getUserId();
        com.ralmevan.geappkit.webchatkit.client.proto.message.ChatMessage data =
                com.ralmevan.geappkit.webchatkit.client.proto.message.ChatMessage.newBuilder()
                        .setSenderId(me)
                        .setReceiverId(userId)
                        .setType(type.getValue())
                        .setContent(content)
                        .setCreated(ChatTimeFormatter.currentTime())
                        .build();
        // The stored copy has no message id of its own; insertSendMessage returns the local one.
        int localId = ChatStore.getInstance().insertSendMessage(data);

        ChatMessage message = new ChatMessage();
        message.setId(localId);
        // The shown copy gets the local id as its message id too, so the manager and the store
        // both know it by that id.
        message.setMessageData(data.toBuilder().setMessageId(localId).build());
        // The author is built from UserProvider's id as a string, its name and its avatar URL.
        message.setAuthor(new TextMessage(Integer.toString(me), UserProvider.getInstance().getUsername(), UserProvider.getInstance().getAvatarUrl()));
        // Only photo messages pass a bitmap, which is kept on the message in an AvatarHolder; text
        // messages get none.
        if (image != null) {
            AvatarHolder holder = new AvatarHolder();
            holder.setAvatar(image);
            message.setAvatarHolder(holder);
        }
        // The returned id is the one both the store and the manager hold for this message.
        ChatMessageManager.getInstance().addMessage(message);
        return localId;
    }

    private void reload() {
        messages.clear();
        // Copies the manager's current list in full; there is no diffing, and every row is
        // rebound.
        messages.addAll(ChatMessageManager.getInstance().getMessages());
        recyclerView.getAdapter().notifyDataSetChanged();
        // Skipped for an empty list, where size minus one would be position -1.
        if (!messages.isEmpty()) {
            recyclerView.scrollToPosition(messages.size() - 1);
        }
    }

    /**
     * The manager reports from the chat connection's thread as well; every change redraws the
     * list from its messages on the main thread.
     */
    private void reloadOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reload();
            }
        });
    }

    @Override
    public void onCleared() {
        // Every listener method below ignores its arguments and redraws from the full list, so a
        // replaced, removed or updated message needs no special handling here.
        reloadOnUiThread();
    }

    @Override
    public void onMessageUpdated(ChatMessage message) {
        reloadOnUiThread();
    }

    @Override
    public void onMessageReplaced(ChatMessage message, int placeholderMessageId) {
        reloadOnUiThread();
    }

    @Override
    public void onMessageAdded(ChatMessage message) {
        reloadOnUiThread();
    }

    @Override
    public void onMessageReceived(ChatMessage message) {
        reloadOnUiThread();
    }

    @Override
    public void onMessageRemoved(ChatMessage message) {
        reloadOnUiThread();
    }

    private class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // The view type is 4 for the user's own messages plus the message type, used as the
            // index into ROW_LAYOUTS. For example, an incoming image (type 1) gives 1, and an own
            // listing (type 2) gives 4 + 2 = 6. Types must stay within 0 to 3, or own messages run
            // past the eight layouts.
            com.ralmevan.geappkit.webchatkit.client.proto.message.ChatMessage data = messages.get(position).getMessageData();
            boolean own = data.getSenderId() == UserProvider.getInstance().getUserId();
            return (own ? 4 : 0) + data.getType();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType indexes ROW_LAYOUTS and the switch below in the same order; keep both in
            // step when adding a layout.
            View view = LayoutInflater.from(parent.getContext()).inflate(ROW_LAYOUTS[viewType], parent, false);
            switch (viewType) {
                case 1:
                    return new ChatIncomingImageMessageViewHolder(view);
                case 2:
                    return new ChatIncomingListingMessageViewHolder(view);
                case 3:
                    return new ChatIncomingUserMessageViewHolder(view);
                case 4:
                    return new ChatOutcomingTextMessageViewHolder(view);
                case 5:
                    return new ChatOutcomingImageMessageViewHolder(view);
                case 6:
                    return new ChatOutcomingListingMessageViewHolder(view);
                case 7:
                    return new ChatOutcomingUserMessageViewHolder(view);
                default:
                    // View type 0, incoming text, lands here.
                    return new ChatIncomingTextMessageViewHolder(view);
            }
        }

        /**
         * Each holder made above is treated as a chatkit MessageHolders.TextMessageViewHolder and
         * bound with its whole ChatMessage; a holder of any other class would throw
         * ClassCastException.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((MessageHolders.TextMessageViewHolder) holder).onBind(messages.get(position));
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }
}
