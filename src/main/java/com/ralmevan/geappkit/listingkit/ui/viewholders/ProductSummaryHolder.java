/*
 * Binds a ListingFlags to a compact row of image, title and date line, using the same loading and
 * formatting as the ListingFlags bind in ListingViewHolder but without badges.
 */
package com.ralmevan.geappkit.listingkit.ui.viewholders;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geappkit.util.ChatTimeFormatter;
import com.ralmevan.geappkit.listingkit.model.ListingFlags;
import com.squareup.picasso.Picasso;

public class ProductSummaryHolder extends RecyclerView.ViewHolder {

    private ImageView image;
    private TextView title, price;

    public ProductSummaryHolder(LayoutInflater inflater, ViewGroup parent){
        super(inflater.inflate(R.layout.productSummaryItem, parent, false));

        this.image = (ImageView) this.itemView.findViewById(R.id.listingImage);
        this.title = (TextView) this.itemView.findViewById(R.id.listingTitle);
        this.price = (TextView) this.itemView.findViewById(R.id.listingPrice);
    }

    public void bind(ListingFlags flags) {
        String url = flags.getContactName();
        // A null or empty address from getContactName skips the network request and shows the
        // placeholder directly.
        if (!TextUtils.isEmpty(url)){
            // Requests are tagged with the app context held by AppContextHolder so they can be
            // paused or cancelled together; fit scales the image to the view's size.
            Picasso.get().load(url).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).fit().tag(AppContextHolder.getInstance().getContext()).into(image);
        } else {
            this.image.setImageResource(R.drawable.placeholder);
        }

        this.title.setText(flags.getUsername());
        this.price.setText(String.format("%s %s", AppContextHolder.getInstance().getContext().getString(R.string.datePrefix), ChatTimeFormatter.format(flags.getDateJoined())));
    }
}
