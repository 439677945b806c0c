/*
 * Holds one avatar Bitmap that can be set or replaced later; ChatMessage keeps a reference to such
 * a holder.
 */
package com.ralmevan.geappkit.webchatkit.chat;

import android.graphics.Bitmap;

public class AvatarHolder {

    private Bitmap avatar;

    public Bitmap getAvatar() {
        return avatar;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }
}
