/*
 * A list row that shows an item's follower and following counts, each followed by its label from
 * string resources. The two buttons are handed to the caller through getters for click handling,
 * and bind leaves the icon unchanged.
 */
package com.ralmevan.geappkit.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geappkit.model.ItemModel;

import java.util.Locale;

public class StatsItemViewHolder extends RecyclerView.ViewHolder {

    private Button primaryButton = this.itemView.findViewById(R.id.stats_item_primary_button);
    private TextView followerCountText = this.itemView.findViewById(R.id.stats_item_follower_count);
    private Button secondaryButton = this.itemView.findViewById(R.id.stats_item_secondary_button);
    private TextView followingCountText = this.itemView.findViewById(R.id.stats_item_following_count);
    private ImageView iconView = this.itemView.findViewById(R.id.stats_item_icon);

    public StatsItemViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(
                R.layout.item_stats,
                parent,
                false
        ));
    }

    /**
     * bind attaches no listeners, so whoever binds the row must wire both buttons through these
     * getters.
     */
    public Button getPrimaryButton() {
        return this.primaryButton;
    }

    public Button getSecondaryButton() {
        return this.secondaryButton;
    }

    public void bind(ItemModel item) {
        // Populate UI
        this.followerCountText.setText(String.format(Locale.US, "%d %s", item.getFollowerCount(), AppContextHolder.getInstance().getContext().getString(R.string.followers_label)));
        this.followingCountText.setText(String.format(Locale.US, "%d %s", item.getFollowingCount(), AppContextHolder.getInstance().getContext().getString(R.string.following_label)));
    }
}
