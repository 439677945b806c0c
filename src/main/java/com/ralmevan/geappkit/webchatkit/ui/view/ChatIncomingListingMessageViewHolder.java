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
 * Incoming listing row. It shows a listing picture, title, prefixed phone and time below the
 * sender avatar.
 */
public class ChatIncomingListingMessageViewHolder extends ChatBaseIncomingMessageViewHolder {

    private TextView titleView;
    /**
     * A separate view from the inherited sender avatar. Both are bound on each call.
     */
    private ImageView avatar2;
    private TextView subtitleView;
    private TextView timeView;

    public ChatIncomingListingMessageViewHolder(View itemView) {
        super(itemView);
        avatar2 = itemView.findViewById(R.id.listingImage);
        titleView = itemView.findViewById(R.id.listingTitle);
        subtitleView = itemView.findViewById(R.id.listingSubtitle);
        timeView = itemView.findViewById(R.id.listingTime);
    }

    @Override
    public void bindMessage(ChatMessage chatMessage) {
        super.bindMessage(chatMessage);
        // Listing pictures fall back to the placeholder drawable, not the icon used for avatars.
        Drawable placeholder = ResourceProvider.getInstance().getPlaceholder();
        String avatarUrl = chatMessage.getMessageData().getAvatarUrl();
        if (!TextUtils.isEmpty(avatarUrl)) {
            t.b()
                .a(avatarUrl)
                .a(placeholder)
                .b(placeholder)
                .a(AppContextHolder.getInstance().getContext())
                .a(avatar2);
        } else {
            avatar2.setImageDrawable(placeholder);
        }

        titleView.setText(chatMessage.getMessageData().getTitle());
        subtitleView.setTextColor(ResourceProvider.getInstance().getIconId());
        // Example: prefix "+1" and cleaned phone "5551234" give "+15551234". A null prefix prints
        // as "null" through %s.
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
