/*
 * Inflates a listing row and fills it from one Listing. It loads the thumbnail through Picasso, or
 * uses the app-wide placeholder when there is no URL. It joins the currency symbol and price into
 * one text and leaves the seller blank when the listing has no user. The seller view is exposed so
 * the adapter can attach its own tap handling.
 */
package com.ralmevan.geclassifiedkit.ui.view;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.model.Listing;
import com.squareup.picasso.Picasso;

/**
 * A listing row: thumbnail, title, price, status and the seller's name (a tap on the name is the
 * seller's).
 */
public class ClassifiedViewHolder extends RecyclerView.ViewHolder {

    private final ImageView image;
    private final TextView title;
    private final TextView price;
    private final TextView seller;
    private final TextView status;

    public ClassifiedViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.item_classified, parent, false));
        image = itemView.findViewById(R.id.classified_image);
        title = itemView.findViewById(R.id.classified_title);
        price = itemView.findViewById(R.id.classified_price);
        seller = itemView.findViewById(R.id.classified_seller);
        status = itemView.findViewById(R.id.classified_status);
    }

    public void bind(Listing listing) {
        // An empty or null thumbnail URL skips Picasso and sets the placeholder, which also clears
        // any image from the row's previous listing.
        if (!TextUtils.isEmpty(listing.getThumbnailUrl())) {
            Picasso.get().load(listing.getThumbnailUrl())
                    .placeholder(AppContextHolder.getInstance().getPlaceholder()).fit().into(image);
        } else {
            image.setImageResource(AppContextHolder.getInstance().getPlaceholder());
        }
        title.setText(listing.getTitle());
        // The symbol is placed directly before the whole-number price with no space, so "$" and
        // 1200 give "$1200"; %d needs getPrice to be an integer type.
        price.setText(String.format("%s%d", listing.getCurrencySymbol(), listing.getPrice()));
        // A listing without a user gets a null text, which shows as an empty seller field.
        seller.setText(listing.getUser() != null ? listing.getUser().getUsername() : null);
        status.setText(listing.getStatusDescription());
    }

    /**
     * Returned as a plain View so the caller can set a click listener on just the seller's name.
     */
    public View getSellerView() {
        return seller;
    }
}
