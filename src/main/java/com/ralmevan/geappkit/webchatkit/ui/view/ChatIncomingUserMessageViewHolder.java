/*
 * Binds incoming rows that carry a user card. After the base avatar and text, it fills a third
 * image, a name and a time from chatMessage.getDialog(). The image loads through Picasso with the
 * app icon as placeholder and error image. When the source string is empty, the icon is shown at
 * once.
 */
package com.ralmevan.geappkit.webchatkit.ui.view;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geappkit.util.ChatTimeFormatter;
import com.ralmevan.geappkit.webchatkit.chat.ChatMessage;
import com.ralmevan.geappkit.webchatkit.providers.ResourceProvider;
import com.squareup.picasso.Picasso;
import com.stfalcon.chatkit.commons.models.IMessage;

public class ChatIncomingUserMessageViewHolder extends ChatBaseIncomingMessageViewHolder {

    private TextView nameView;
    private ImageView avatar3;
    private TextView timeView;

    public ChatIncomingUserMessageViewHolder(View itemView) {
        super(itemView);
        avatar3 = itemView.findViewById(R.id.userImage);
        nameView = itemView.findViewById(R.id.userName);
        timeView = itemView.findViewById(R.id.userTime);
    }

    @Override
    public void bindMessage(ChatMessage chatMessage) {
        super.bindMessage(chatMessage);
        Drawable placeholder = ResourceProvider.getInstance().getIcon();
        // Picasso loads the string read from the dialog here. A null or empty value skips the
        // request.
        String avatarUrl = chatMessage.getDialog().getContactName();
        if (!TextUtils.isEmpty(avatarUrl)) {
            Picasso.get()
                .load(avatarUrl)
                .placeholder(placeholder)
                .error(placeholder)
                .tag(AppContextHolder.getInstance().getContext())
                .into(avatar3);
        } else {
            avatar3.setImageDrawable(placeholder);
        }

        nameView.setText(chatMessage.getDialog().getUsername());
        // The time shown is the dialog's join date formatted by ChatTimeFormatter, not the message
        // time.
        timeView.setText(ChatTimeFormatter.format(chatMessage.getDialog().getDateJoined()));
    }

    @Override
    public void onBind(IMessage message) {
        bindMessage((ChatMessage) message);
    }
}
