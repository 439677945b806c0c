/*
 * Binds incoming image rows. After the base avatar and text binding, it shows the bitmap held by
 * the message's AvatarHolder in a rounded view, and fills a download status label. Downloading
 * shows progress text and color, a failed download shows error text and color, and any other
 * status clears the label.
 */
package com.ralmevan.geappkit.webchatkit.ui.view;

import android.view.View;
import android.widget.TextView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.webchatkit.chat.AvatarHolder;
import com.ralmevan.geappkit.webchatkit.chat.ChatMessage;
import com.ralmevan.geappkit.webchatkit.chat.MessageStatus;
import com.ralmevan.geappkit.webchatkit.providers.ResourceProvider;
import com.stfalcon.chatkit.utils.RoundedImageView;
import com.stfalcon.chatkit.commons.models.IMessage;

public class ChatIncomingImageMessageViewHolder extends ChatBaseIncomingMessageViewHolder {

    private RoundedImageView image;
    private TextView statusView;

    public ChatIncomingImageMessageViewHolder(View itemView) {
        super(itemView);
        image = (RoundedImageView) itemView.findViewById(R.id.image);
        // Three corners get the corner dimension resource and one is set to 0.
        image.setCorners(R.dimen.corner, R.dimen.corner, R.dimen.corner, 0);
        statusView = (TextView) itemView.findViewById(R.id.messageStatus);
    }

    @Override
    public void bindMessage(ChatMessage chatMessage) {
        // The base binding runs first, so the avatar and text are set before the image and the
        // status.
        super.bindMessage(chatMessage);
        AvatarHolder avatarHolder = chatMessage.getAvatarHolder();
        // Until the holder has a bitmap the image view is cleared, so a reused row does not keep
        // another message's picture.
        if (avatarHolder.getAvatar() != null) {
            image.setImageBitmap(avatarHolder.getAvatar());
        } else {
            image.setImageDrawable(null);
        }
        if (chatMessage.getStatus() == MessageStatus.ChatMessageStatusDownloading) {
            statusView.setText(ResourceProvider.getInstance().getDownloadingText());
            statusView.setTextColor(ResourceProvider.getInstance().getProgressColor());
        } else if (chatMessage.getStatus() == MessageStatus.ChatMessageStatusDownloadFailed) {
            statusView.setText(ResourceProvider.getInstance().getDownloadFailedText());
            statusView.setTextColor(ResourceProvider.getInstance().getErrorColor());
        } else {
            // Null text clears any label left from a message bound earlier in this reused row.
            statusView.setText(null);
        }
    }

    @Override
    public void onBind(IMessage message) {
        bindMessage((ChatMessage) message);
    }
}
