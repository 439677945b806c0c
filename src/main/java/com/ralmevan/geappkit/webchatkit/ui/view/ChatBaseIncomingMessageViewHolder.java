package com.ralmevan.geappkit.webchatkit.ui.view;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geappkit.webchatkit.chat.ChatMessage;
import com.ralmevan.geappkit.webchatkit.providers.ResourceProvider;
import com.squareup.picasso.t;
import com.stfalcon.chatkit.messages.MessageHolders;

/**
 * Base for incoming rows. It binds the sender avatar, and subclasses call bindMessage first before
 * filling their own views.
 */
public class ChatBaseIncomingMessageViewHolder extends MessageHolders.j {
    protected ImageView avatar;

    public ChatBaseIncomingMessageViewHolder(View itemView) {
        super(itemView);
        this.avatar = (ImageView) itemView.findViewById(R.id.messageUserAvatar);
    }

    public void bindMessage(ChatMessage chatMessage) {
        super.a(chatMessage);
        Drawable placeholder = ResourceProvider.getInstance().getIcon();
        String avatarUrl = chatMessage.getTextMessage().getAvatarUrl();
        // Both branches set the avatar, so a reused row never keeps the image from its previous
        // binding.
        if (!TextUtils.isEmpty(avatarUrl)) {
            t.b()
                .a(avatarUrl)
                .a(placeholder)
                .b(placeholder)
                .e()
                .a(AppContextHolder.getInstance().getContext())
                .a(avatar);
        } else {
            avatar.setImageDrawable(placeholder);
        }
    }

    /**
     * Both callbacks route into bindMessage. A message that is not a ChatMessage throws
     * ClassCastException.
     */
    @Override
    public void a(com.stfalcon.chatkit.a.a.a_2 message) {
        bindMessage((ChatMessage) message);
    }

    @Override
    public void b(Object message) {
        bindMessage((ChatMessage) message);
    }
}
