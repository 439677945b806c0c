/*
 * Inflates a list row for a featured banner and loads the banner's image into it with Picasso,
 * fitted to the image view's size. Tap handling is left to whoever owns the row.
 */
package com.ralmevan.geappkit.ad.ui.holder;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.ads.model.FeaturedBanner;
import com.squareup.picasso.Picasso;

/**
 * The server's featured banner ad: its image, the row being the tap target.
 */
public class FeaturedBannerViewHolder extends RecyclerView.ViewHolder {

    private final ImageView image;

    public FeaturedBannerViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.item_featured_banner, parent, false));
        image = itemView.findViewById(R.id.featured_banner_image);
    }

    public void bind(FeaturedBanner banner) {
        // An empty or null URL skips the load entirely, so Picasso is only asked for a non-empty
        // address.
        if (!TextUtils.isEmpty(banner.getImageUrl())) {
            Picasso.get().load(banner.getImageUrl()).fit().into(image);
        }
    }
}
