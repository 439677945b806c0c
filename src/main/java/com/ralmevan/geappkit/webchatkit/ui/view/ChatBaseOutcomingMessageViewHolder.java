/*
 * Binds outgoing text rows. The library holder fills the bubble, and the sender avatar loads from
 * a URL with the app icon as fallback. A status label is then filled from the message id and
 * status. For a positive id, sending shows the sending text in the progress color, send-blocked
 * shows the blocked text in the error color, and every other status shows the failed text in the
 * error color. A zero or negative id clears the label.
 */
package com.ralmevan.geappkit.webchatkit.ui.view;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geappkit.webchatkit.chat.ChatMessage;
import com.ralmevan.geappkit.webchatkit.chat.MessageStatus;
import com.ralmevan.geappkit.webchatkit.providers.ResourceProvider;
import com.squareup.picasso.Picasso;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.messages.MessageHolders;

public class ChatBaseOutcomingMessageViewHolder extends MessageHolders.OutcomingTextMessageViewHolder {
    protected ImageView avatar;
    protected TextView statusView;

    public ChatBaseOutcomingMessageViewHolder(View itemView) {
        super(itemView);
        this.avatar = (ImageView) itemView.findViewById(R.id.messageUserAvatar);
        this.statusView = (TextView) itemView.findViewById(R.id.messageStatus);
    }

    public void bindMessage(ChatMessage chatMessage) {
        // This calls the library's bind directly, because this class's onBind routes back into
        // bindMessage.
        super.onBind(chatMessage);
        Drawable placeholder = ResourceProvider.getInstance().getIcon();
        String avatarUrl = chatMessage.getTextMessage().getAvatar();
        if (!TextUtils.isEmpty(avatarUrl)) {
            Picasso.get()
                .load(avatarUrl)
                .placeholder(placeholder)
                .error(placeholder)
                .fit()
                .tag(AppContextHolder.getInstance().getContext())
                .into(avatar);
        } else {
            avatar.setImageDrawable(placeholder);
        }
        // Example: id 5 with status ChatMessageStatusDownloading matches neither check, so it
        // falls to the last branch and shows the failed text in the error color.
        if (chatMessage.getId() > 0) {
            if (chatMessage.getStatus() == MessageStatus.ChatMessageStatusSending) {
                statusView.setText(ResourceProvider.getInstance().getSendingText());
                statusView.setTextColor(ResourceProvider.getInstance().getProgressColor());
            } else if (chatMessage.getStatus() == MessageStatus.ChatMessageStatusSendBlocked) {
                statusView.setText(ResourceProvider.getInstance().getBlockedText());
                statusView.setTextColor(ResourceProvider.getInstance().getErrorColor());
            } else {
                statusView.setText(ResourceProvider.getInstance().getFailedText());
                statusView.setTextColor(ResourceProvider.getInstance().getErrorColor());
            }
        } else {
            // Clearing the text stops a reused row from showing a status left from an earlier
            // message.
            statusView.setText(null);
        }
    }

    /**
     * The callback casts to ChatMessage and binds. Any other type throws ClassCastException.
     */
    @Override
    public void onBind(IMessage message) {
        bindMessage((ChatMessage) message);
    }
}
