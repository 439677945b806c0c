/*
 * Binds outgoing image rows. The base holder sets the avatar, text and status label, then the
 * message's AvatarHolder bitmap is shown in a rounded image view.
 */
package com.ralmevan.geappkit.webchatkit.ui.view;

import android.view.View;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.webchatkit.chat.AvatarHolder;
import com.ralmevan.geappkit.webchatkit.chat.ChatMessage;
import com.stfalcon.chatkit.utils.RoundedImageView;
import com.stfalcon.chatkit.commons.models.IMessage;

public class ChatOutcomingImageMessageViewHolder extends ChatBaseOutcomingMessageViewHolder {

    private RoundedImageView image;

    public ChatOutcomingImageMessageViewHolder(View itemView) {
        super(itemView);
        image = (RoundedImageView) itemView.findViewById(R.id.image);
        // The 0 sits in a different position than in the incoming image holder, so the square
        // corner differs between the two sides.
        image.setCorners(R.dimen.corner, R.dimen.corner, 0, R.dimen.corner);
    }

    @Override
    public void bindMessage(ChatMessage chatMessage) {
        // The base binding runs first, so the status label is already set from the id and status.
        super.bindMessage(chatMessage);
        AvatarHolder avatarHolder = chatMessage.getAvatarHolder();
        // Without a bitmap, the image view is cleared, so a reused row does not keep another
        // message's picture.
        if (avatarHolder.getAvatar() != null) {
            image.setImageBitmap(avatarHolder.getAvatar());
        } else {
            image.setImageDrawable(null);
        }
    }

    @Override
    public void onBind(IMessage message) {
        bindMessage((ChatMessage) message);
    }
}
