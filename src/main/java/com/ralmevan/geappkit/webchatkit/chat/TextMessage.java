/*
 * Minimal chatkit IUser carrying an id, a display name and an avatar URL string; ChatMessage
 * returns it from getUser.
 */
package com.ralmevan.geappkit.webchatkit.chat;

import com.stfalcon.chatkit.commons.models.IUser;

public class TextMessage implements IUser {

    private String id;
    private String name;
    private String avatar;

    /**
     * The one-argument form reuses the id as the name and leaves the avatar null.
     */
    public TextMessage(String id) {
        this.id = id;
        this.name = id;
    }

    public TextMessage(String id, String name, String avatar) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getAvatar() {
        return avatar;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
