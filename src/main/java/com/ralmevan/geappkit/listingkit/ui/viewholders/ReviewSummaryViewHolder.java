/*
 * Inflates the review summary row and finds its text view once, then fills it with the reviews
 * label on each bind.
 */
package com.ralmevan.geappkit.listingkit.ui.viewholders;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.model.ItemModel;

/**
 * The row leading to a user's reviews.
 */
public class ReviewSummaryViewHolder extends RecyclerView.ViewHolder {

    private final TextView text;

    public ReviewSummaryViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.item_review_summary, parent, false));
        text = itemView.findViewById(R.id.review_summary_text);
    }

    public void bind(ItemModel user) {
        // The label is read through the item view's context, so it follows that context's current
        // locale and resources.
        text.setText(itemView.getContext().getString(R.string.reviews));
    }
}
