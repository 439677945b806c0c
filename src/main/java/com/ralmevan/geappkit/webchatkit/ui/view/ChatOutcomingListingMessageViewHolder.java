/*
 * Binds outgoing listing rows. After the base avatar, text and status label, it loads the listing
 * thumbnail into a second image and shows the title, the price with its currency symbol, and the
 * creation time. It mirrors the incoming listing holder field for field. Every listing value is
 * read through chatMessage.getListing(), which must not be null.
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
        // The base binding must run first, because it owns the avatar and status label that this
        // class leaves alone.
        super.bindMessage(chatMessage);
        Drawable placeholder = ResourceProvider.getInstance().getPlaceholder();
        String avatarUrl = chatMessage.getListing().getThumbnailUrl();
        // A null or empty thumbnail URL shows the placeholder without a Picasso request. There is
        // no fit(), so the image is not resized to the view.
        if (!TextUtils.isEmpty(avatarUrl)) {
            Picasso.get()
                .load(avatarUrl)
                .placeholder(placeholder)
                .error(placeholder)
                .tag(AppContextHolder.getInstance().getContext())
                .into(avatar4);
        } else {
            avatar4.setImageDrawable(placeholder);
        }

        titleView.setText(chatMessage.getListing().getTitle());
        subtitleView.setTextColor(ResourceProvider.getInstance().getPrimaryColor());
        // Example: symbol "£" and price 7700 show "£7,700". The price's grouping follows the device
        // locale.
        String price = NumberUtils.formatInteger(chatMessage.getListing().getPrice());
        // The symbol and the formatted price are joined with nothing between them. Locale.US keeps
        // the format call independent of the device.
        String subtitle = String.format(Locale.US, "%s%s", chatMessage.getListing().getCurrencySymbol(), price);
        subtitleView.setText(subtitle);
        // The creation date of the listing is shown, not the time of the message.
        timeView.setText(ChatTimeFormatter.format(chatMessage.getListing().getDateCreated()));
    }

    @Override
    public void onBind(IMessage message) {
        bindMessage((ChatMessage) message);
    }
}
