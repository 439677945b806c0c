/*
 * Lazily created singleton that hands networking to a Source injected through setSource. Each
 * method forwards to that source, so setSource must run before any of them, or they throw
 * NullPointerException. loadUser gives the source a callback that passes a loaded ChatUser to
 * ChatController.saveUser.
 */
package com.ralmevan.geappkit.webchatkit.providers;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.webchatkit.chat.ChatUser;
import com.ralmevan.geappkit.webchatkit.controller.ChatController;
import com.ralmevan.geappkit.webchatkit.models.DialogData;
import com.ralmevan.geappkit.webchatkit.models.MessageData;

import okhttp3.OkHttpClient;

public class ApiProvider {

    public interface Source {

        OkHttpClient getClient();

        void loadUser(int userId, ApiCallback<ChatUser> callback);

        DialogData findDialog(String id);

        MessageData findMessage(String id);
    }

    // Singleton

    private static ApiProvider instance;
    private static final Object lock = new Object();

    public static ApiProvider getInstance() {
        // The lock guards creation, so concurrent first calls all get one instance.
        synchronized (lock) {
            if (instance == null) {
                instance = new ApiProvider();
            }
            return instance;
        }
    }

    private ApiProvider() {
    }

    // Tools

    private Source source;

    public void setSource(Source source) {
        this.source = source;
    }

    public OkHttpClient getClient() {
        return source.getClient();
    }

    /**
     * Returns at once; the user reaches ChatController later through the callback, on whatever
     * thread the source calls it.
     */
    public void loadUser(int userId) {
        source.loadUser(userId, new ApiCallback<ChatUser>() {
            @Override
            public void onSuccess(ChatUser result) {
                ChatController.getInstance().saveUser(result);
            }

            @Override
            public void onError(ApiError error) {
            }
        });
    }

    public MessageData findMessage(String key) {
        return source.findMessage(key);
    }

    public DialogData findDialog(String key) {
        return source.findDialog(key);
    }
}
