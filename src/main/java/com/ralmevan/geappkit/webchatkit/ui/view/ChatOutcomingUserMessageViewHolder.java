/*
 * Binds outgoing user-card rows. On top of the base avatar, text and status label, it fills a
 * third image, a name and a time from chatMessage.getDialog(). The image loads with the app icon
 * as placeholder and error image, and an empty source string shows the icon directly.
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

public class ChatOutcomingUserMessageViewHolder extends ChatBaseOutcomingMessageViewHolder {
    private TextView nameView;
    private ImageView avatar5;
    private TextView timeView;

    public ChatOutcomingUserMessageViewHolder(View itemView) {
        super(itemView);
        avatar5 = itemView.findViewById(R.id.userImage);
        nameView = itemView.findViewById(R.id.userName);
        timeView = itemView.findViewById(R.id.userTime);
    }

    @Override
    public void bindMessage(ChatMessage chatMessage) {
        // The base call comes first, because it sets the status label and avatar that this class
        // does not touch.
        super.bindMessage(chatMessage);
        Drawable placeholder = ResourceProvider.getInstance().getIcon();
        String avatarUrl = chatMessage.getDialog().getContactName();
        if (!TextUtils.isEmpty(avatarUrl)) {
            Picasso.get()
                .load(avatarUrl)
                .placeholder(placeholder)
                .error(placeholder)
                .tag(AppContextHolder.getInstance().getContext())
                .into(avatar5);
        } else {
            avatar5.setImageDrawable(placeholder);
        }

        // The name and the join date both come from the dialog, which must be non-null or these
        // calls throw.
        nameView.setText(chatMessage.getDialog().getUsername());
        timeView.setText(ChatTimeFormatter.format(chatMessage.getDialog().getDateJoined()));
    }

    @Override
    public void onBind(IMessage message) {
        bindMessage((ChatMessage) message);
    }
}
