/*
 * Binds either a ListingFlags or a ListingDetails to the same listing row: an image loaded with
 * Picasso, a title, a date line and up to three badges, with ListingDetails also driving the stock
 * label. Both bind overloads follow the same steps, and getButton exposes the button so callers
 * can attach handlers. The date prefix and the image request tag come from the context held by
 * AppContextHolder.
 */
package com.ralmevan.geappkit.listingkit.ui.viewholders;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geappkit.util.ChatTimeFormatter;
import com.ralmevan.geappkit.listingkit.model.ListingDetails;
import com.ralmevan.geappkit.listingkit.model.ListingFlags;
import com.squareup.picasso.Picasso;

public class ListingViewHolder extends RecyclerView.ViewHolder {

    private Button button;
    private ImageView image, firstBadge, secondBadge, thirdBadge;
    private TextView title, price, caption, stockLabel;

    public Button getButton() {
        return button;
    }

    public ListingViewHolder(LayoutInflater inflater, ViewGroup parent){
        super(inflater.inflate(R.layout.listingItem, parent, false));

        this.button = (Button) this.itemView.findViewById(R.id.listingButton);
        this.image = (ImageView) this.itemView.findViewById(R.id.listingImage);
        this.title = (TextView) this.itemView.findViewById(R.id.listingTitle);
        this.price = (TextView) this.itemView.findViewById(R.id.listingPrice);
        this.caption = (TextView) this.itemView.findViewById(R.id.listingCaption);
        this.firstBadge = (ImageView) this.itemView.findViewById(R.id.listingFirstBadge);
        this.secondBadge = (ImageView) this.itemView.findViewById(R.id.listingSecondBadge);
        this.thirdBadge = (ImageView) this.itemView.findViewById(R.id.listingThirdBadge);
        this.stockLabel = (TextView) this.itemView.findViewById(R.id.listingStockLabel);
    }

    public void bind(ListingFlags flags) {
        // The string from getContactName is used as the image address; a null or empty value falls
        // back to the placeholder without starting a request.
        String url = flags.getContactName();
        if (!TextUtils.isEmpty(url)){
            // The placeholder shows while loading and the error drawable on failure; fit resizes
            // to the view's bounds, and tagging with the app context lets requests be paused or
            // cancelled as a group.
            Picasso.get().load(url).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).fit().tag(AppContextHolder.getInstance().getContext()).into(image);
        } else {
            this.image.setImageResource(R.drawable.placeholder);
        }

        this.title.setText(flags.getUsername());
        // The price view holds a date line: the datePrefix string, a space, then the join date as
        // formatted by ChatTimeFormatter.
        this.price.setText(String.format("%s %s", AppContextHolder.getInstance().getContext().getString(R.string.datePrefix), ChatTimeFormatter.format(flags.getDateJoined())));

        if (flags.isExpired()) {
            this.firstBadge.setVisibility(View.VISIBLE);
        } else {
            this.firstBadge.setVisibility(View.GONE);
        }

        if (flags.isPromoted()) {
            this.secondBadge.setVisibility(View.VISIBLE);
        } else {
            this.secondBadge.setVisibility(View.GONE);
        }

        // The first two badges use GONE and collapse their space, while the third uses INVISIBLE
        // and keeps its slot, so the layout does not shift when the third badge toggles.
        if (flags.isOpen()) {
            this.thirdBadge.setVisibility(View.VISIBLE);
        } else {
            this.thirdBadge.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same steps as the ListingFlags overload, reading the title and start date instead, plus the
     * featured flag that shows or hides the stock label.
     */
    public void bind(ListingDetails details) {
        String url = details.getContactName();
        if (!TextUtils.isEmpty(url)){
            Picasso.get().load(url).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).fit().tag(AppContextHolder.getInstance().getContext()).into(image);
        } else {
            this.image.setImageResource(R.drawable.placeholder);
        }

        this.title.setText(details.getTitle());
        this.price.setText(String.format("%s %s", AppContextHolder.getInstance().getContext().getString(R.string.datePrefix), ChatTimeFormatter.format(details.getStartDate())));

        if (details.isExpired()) {
            this.firstBadge.setVisibility(View.VISIBLE);
        } else {
            this.firstBadge.setVisibility(View.GONE);
        }

        if (details.isPromoted()) {
            this.secondBadge.setVisibility(View.VISIBLE);
        } else {
            this.secondBadge.setVisibility(View.GONE);
        }

        if (details.isOpen()) {
            this.thirdBadge.setVisibility(View.VISIBLE);
        } else {
            this.thirdBadge.setVisibility(View.INVISIBLE);
        }

        // Only this overload sets the stock label, so binding ListingFlags leaves its visibility
        // as the previous bind left it.
        if (details.isFeatured()) {
            this.stockLabel.setVisibility(View.VISIBLE);
        } else {
            this.stockLabel.setVisibility(View.INVISIBLE);
        }
    }
}
