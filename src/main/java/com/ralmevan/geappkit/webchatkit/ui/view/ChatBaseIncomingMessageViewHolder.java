/*
 * Binds incoming text rows in the chat list. The library holder fills the text bubble first, then
 * the sender avatar is loaded from a URL, with the app icon as placeholder and error image.
 * Subclasses override bindMessage, call it first, and then fill their own views.
 */
package com.ralmevan.geappkit.webchatkit.ui.view;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geappkit.webchatkit.chat.ChatMessage;
import com.ralmevan.geappkit.webchatkit.providers.ResourceProvider;
import com.squareup.picasso.Picasso;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.messages.MessageHolders;

public class ChatBaseIncomingMessageViewHolder extends MessageHolders.IncomingTextMessageViewHolder {
    protected ImageView avatar;

    public ChatBaseIncomingMessageViewHolder(View itemView) {
        super(itemView);
        this.avatar = (ImageView) itemView.findViewById(R.id.messageUserAvatar);
    }

    public void bindMessage(ChatMessage chatMessage) {
        // This must be super: this class's onBind calls bindMessage, so an unqualified onBind here
        // would recurse.
        super.onBind(chatMessage);
        Drawable placeholder = ResourceProvider.getInstance().getIcon();
        String avatarUrl = chatMessage.getTextMessage().getAvatar();
        if (!TextUtils.isEmpty(avatarUrl)) {
            // Picasso can pause or cancel requests in bulk by the app-context tag, and fit()
            // scales the image to the avatar view's size.
            Picasso.get()
                .load(avatarUrl)
                .placeholder(placeholder)
                .error(placeholder)
                .fit()
                .tag(AppContextHolder.getInstance().getContext())
                .into(avatar);
        } else {
            // A null or empty URL skips Picasso and shows the placeholder at once.
            avatar.setImageDrawable(placeholder);
        }
    }

    /**
     * The callback routes into bindMessage. A message that is not a ChatMessage throws
     * ClassCastException.
     */
    @Override
    public void onBind(IMessage message) {
        bindMessage((ChatMessage) message);
    }
}
