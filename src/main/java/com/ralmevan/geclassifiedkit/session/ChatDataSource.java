/*
 * Singleton the chat kit asks for chat data: it lends the shared OkHttpClient, turns a user id
 * into a ChatUser by fetching the classifieds user and copying fields, and parses message JSON
 * into the app's User and Listing models. Nothing is cached here; each loadUser call goes to
 * ApiClient again.
 */
package com.ralmevan.geclassifiedkit.session;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.webchatkit.chat.ChatUser;
import com.ralmevan.geappkit.webchatkit.models.DialogData;
import com.ralmevan.geappkit.webchatkit.models.MessageData;
import com.ralmevan.geappkit.webchatkit.providers.ApiProvider;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.model.DetailedUser;
import com.ralmevan.geclassifiedkit.model.Listing;
import com.ralmevan.geclassifiedkit.model.User;
import com.ralmevan.geclassifiedkit.network.HttpClientManager;

import okhttp3.OkHttpClient;

/**
 * The app's side of the chat kit's ApiProvider: chat peers are the classifieds server's users,
 * and listing and user cards in messages are the models' JSON.
 */
public class ChatDataSource implements ApiProvider.Source {

    private static ChatDataSource instance;
    private static final Object LOCK = new Object();

    public static ChatDataSource getInstance() {
        // Same lock-on-every-call lazy creation as the other singletons, so one instance serves
        // the whole process.
        synchronized (LOCK) {
            if (instance == null) {
                instance = new ChatDataSource();
            }
            return instance;
        }
    }

    private ChatDataSource() {
    }

    @Override
    public OkHttpClient getClient() {
        // Returning the shared client rather than a new one keeps chat traffic on the same
        // connection pool and threads.
        return HttpClientManager.getInstance().getClient();
    }

    @Override
    public void loadUser(int userId, final ApiCallback<ChatUser> callback) {
        // Both outcomes go straight to the kit's callback; the error arrives unchanged, and a
        // success is converted first.
        ApiClient.getInstance().fetchUser(userId, new ApiCallback<DetailedUser>() {
            @Override
            public void onSuccess(DetailedUser user) {
                callback.onSuccess(toChatUser(user));
            }

            @Override
            public void onError(ApiError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * The chat kit's copy of a classifieds user, as chat rows and the chat screen show it.
     */
    public static ChatUser toChatUser(DetailedUser user) {
        // A null user fails at the first getter with a NullPointerException; all six fields are
        // copied as they are, with no lookup.
        ChatUser chatUser = new ChatUser();
        chatUser.setId(user.getId());
        chatUser.setUsername(user.getTitle());
        chatUser.setAvatar(user.getContactName());
        chatUser.setDateJoined(user.getStartDate());
        chatUser.setBlocking(user.getBlockingStatus());
        chatUser.setReviewing(user.getReviewingStatus());
        return chatUser;
    }

    @Override
    public DialogData findDialog(String json) {
        // Delegates to User.fromJson, so a dialog's JSON must be in the User model's shape.
        return User.fromJson(json);
    }

    @Override
    public MessageData findMessage(String json) {
        return Listing.fromJson(json);
    }
}
