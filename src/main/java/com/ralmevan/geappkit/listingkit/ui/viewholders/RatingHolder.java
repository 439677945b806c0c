/*
 * Binds a ListingPreview to a rating row with an image, title, star bar, date subtitle and a text
 * line, and exposes its button so callers can attach handlers. Each view is filled from one getter
 * of the preview, as bind lists.
 */
package com.ralmevan.geappkit.listingkit.ui.viewholders;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geappkit.util.ChatTimeFormatter;
import com.ralmevan.geappkit.listingkit.model.ListingPreview;
import com.squareup.picasso.Picasso;

public class RatingHolder extends RecyclerView.ViewHolder {

    private Button button;
    private ImageView image;
    private RatingBar rating;
    private TextView subtitle, title, price;

    public Button getButton() {
        return button;
    }

    public RatingHolder(LayoutInflater inflater, ViewGroup parent){
        super(inflater.inflate(R.layout.ratingItem, parent, false));

        this.button = (Button) this.itemView.findViewById(R.id.ratingButton);
        this.image = (ImageView) this.itemView.findViewById(R.id.ratingImage);
        this.rating = (RatingBar) this.itemView.findViewById(R.id.ratingBar);
        this.subtitle = (TextView) this.itemView.findViewById(R.id.ratingSubtitle);
        this.title = (TextView) this.itemView.findViewById(R.id.ratingTitle);
        this.price = (TextView) this.itemView.findViewById(R.id.ratingText);
    }

    public void bind(ListingPreview preview) {
        // The getDescription value is used as the image address; null or empty shows the
        // placeholder without a request.
        String url = preview.getDescription();
        if (!TextUtils.isEmpty(url)){
            // Unlike the other listing rows, this request has no fit, so Picasso does not resize
            // the image to the view's bounds.
            Picasso.get().load(url).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).tag(AppContextHolder.getInstance().getContext()).into(image);
        } else {
            this.image.setImageResource(R.drawable.placeholder);
        }

        this.title.setText(preview.getTitle());
        // The int from getId is widened to the float that setRating expects.
        this.rating.setRating(preview.getId());
        this.subtitle.setText(ChatTimeFormatter.format(preview.getCreatedDate()));
        this.price.setText(preview.getThumbnailUrl());
    }
}
