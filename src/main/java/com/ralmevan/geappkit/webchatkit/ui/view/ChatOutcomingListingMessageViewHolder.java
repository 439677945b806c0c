package com.ralmevan.geappkit.webchatkit.ui.view;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geappkit.util.ChatTimeFormatter;
import com.ralmevan.geappkit.util.NumberUtils;
import com.ralmevan.geappkit.webchatkit.chat.ChatMessage;
import com.ralmevan.geappkit.webchatkit.providers.ResourceProvider;
import com.squareup.picasso.t;

import java.util.Locale;

/**
 * Outgoing listing row. It has the same fields as the incoming one, below the base avatar and
 * status.
 */
public class ChatOutcomingListingMessageViewHolder extends ChatBaseOutcomingMessageViewHolder {

    private TextView titleView;
    private ImageView avatar4;
    private TextView subtitleView;
    private TextView timeView;

    public ChatOutcomingListingMessageViewHolder(View itemView) {
        super(itemView);
        avatar4 = itemView.findViewById(R.id.listingImage);
        titleView = itemView.findViewById(R.id.listingTitle);
        subtitleView = itemView.findViewById(R.id.listingSubtitle);
        timeView = itemView.findViewById(R.id.listingTime);
    }

    @Override
    public void bindMessage(ChatMessage chatMessage) {
        super.bindMessage(chatMessage);
        // Uses the placeholder drawable, unlike the avatar icon used by the base class.
        Drawable placeholder = ResourceProvider.getInstance().getPlaceholder();
        String avatarUrl = chatMessage.getMessageData().getAvatarUrl();
        if (!TextUtils.isEmpty(avatarUrl)) {
            t.b()
                .a(avatarUrl)
                .a(placeholder)
                .b(placeholder)
                .a(AppContextHolder.getInstance().getContext())
                .a(avatar4);
        } else {
            avatar4.setImageDrawable(placeholder);
        }

        titleView.setText(chatMessage.getMessageData().getTitle());
        subtitleView.setTextColor(ResourceProvider.getInstance().getIconId());
        // Example: prefix "+44" and cleaned phone "7700900" show "+447700900". Locale.US keeps the
        // format independent of the device locale.
        String phone = NumberUtils.cleanNumber(chatMessage.getMessageData().getPhone());
        String subtitle = String.format(Locale.US, "%s%s", chatMessage.getMessageData().getPrefix(), phone);
        subtitleView.setText(subtitle);
        timeView.setText(ChatTimeFormatter.format(chatMessage.getMessageData().getTime()));
    }

    @Override
    public void b(Object message) {
        bindMessage((ChatMessage) message);
    }
}
