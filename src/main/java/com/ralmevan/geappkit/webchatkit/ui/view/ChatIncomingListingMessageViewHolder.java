/*
 * Extends the incoming base holder for rows about a listing. The base binding sets the sender
 * avatar and text, then this class loads the listing thumbnail into a second image view and fills
 * the title, the price text and the time. Every listing value is read through
 * chatMessage.getListing(), which must be non-null or the bind throws.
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
import com.ralmevan.geappkit.util.NumberUtils;
import com.ralmevan.geappkit.webchatkit.chat.ChatMessage;
import com.ralmevan.geappkit.webchatkit.providers.ResourceProvider;
import com.squareup.picasso.Picasso;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.Locale;

/**
 * Incoming listing row. It shows a listing picture, title, price with its currency symbol and time below the
 * sender avatar.
 */
public class ChatIncomingListingMessageViewHolder extends ChatBaseIncomingMessageViewHolder {

    private TextView titleView;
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
        // The thumbnail uses the placeholder resource, not the app icon used for the sender
        // avatar.
        Drawable placeholder = ResourceProvider.getInstance().getPlaceholder();
        String avatarUrl = chatMessage.getListing().getThumbnailUrl();
        if (!TextUtils.isEmpty(avatarUrl)) {
            // There is no fit() here, unlike the avatar load, so Picasso does not resize the
            // thumbnail to the view's size.
            Picasso.get()
                .load(avatarUrl)
                .placeholder(placeholder)
                .error(placeholder)
                .tag(AppContextHolder.getInstance().getContext())
                .into(avatar2);
        } else {
            avatar2.setImageDrawable(placeholder);
        }

        titleView.setText(chatMessage.getListing().getTitle());
        // The color is set on every bind, so a reused row always shows the subtitle in the primary
        // color.
        subtitleView.setTextColor(ResourceProvider.getInstance().getPrimaryColor());
        // Example: symbol "$" and price 1234 give "$1,234". A null symbol prints as "null" through
        // %s.
        String price = NumberUtils.formatInteger(chatMessage.getListing().getPrice());
        // The symbol always comes first and is joined to the price with no space. Locale.US makes
        // the format call itself independent of the device.
        String subtitle = String.format(Locale.US, "%s%s", chatMessage.getListing().getCurrencySymbol(), price);
        subtitleView.setText(subtitle);
        // The time shown is the listing's creation date, not the time the message was sent.
        timeView.setText(ChatTimeFormatter.format(chatMessage.getListing().getDateCreated()));
    }

    @Override
    public void onBind(IMessage message) {
        bindMessage((ChatMessage) message);
    }
}
