/*
 * Singleton that exposes the current user's id, username, avatar URL and auth token by forwarding
 * to a Source set with setSource; the getters throw NullPointerException until a source is set.
 * FileProvider.getImageDirectory reads getUserId from here to name its per-user folder.
 */
package com.ralmevan.geappkit.webchatkit.providers;

public class UserProvider {

    public interface Source {

        int getUserId();

        String getUsername();

        String getAvatarUrl();

        String getAuthToken();
    }

    // Singleton

    private static UserProvider instance;
    private static final Object lock = new Object();

    public static UserProvider getInstance() {
        // The lock makes concurrent first calls agree on a single instance.
        synchronized (lock) {
            if (instance == null) {
                instance = new UserProvider();
            }
            return instance;
        }
    }

    private UserProvider() {
    }

    // Tools

    private Source source;

    public void setSource(Source source) {
        this.source = source;
    }

    public int getUserId() {
        return this.source.getUserId();
    }

    public String getUsername() {
        return this.source.getUsername();
    }

    public String getAvatarUrl() {
        return this.source.getAvatarUrl();
    }

    public String getAuthToken() {
        return this.source.getAuthToken();
    }

}
