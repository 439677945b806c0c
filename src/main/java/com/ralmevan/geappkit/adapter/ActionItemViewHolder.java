/*
 * Fills a list row with an item's image, name and description. The caller reaches the row's button
 * through getButton to attach its own action.
 */
package com.ralmevan.geappkit.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geappkit.model.ItemModel;
import com.squareup.picasso.Picasso;

public class ActionItemViewHolder extends RecyclerView.ViewHolder {

    private Button button = this.itemView.findViewById(R.id.action_item_button);
    private ImageView iconView = this.itemView.findViewById(R.id.action_item_image);
    private TextView descriptionText = this.itemView.findViewById(R.id.action_item_description);
    private TextView nameText = this.itemView.findViewById(R.id.action_item_name);

    public ActionItemViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(
                R.layout.item_action,
                parent,
                false
        ));
    }

    /**
     * Gives the caller the button to attach a listener to, since bind sets no click handling.
     */
    public Button getButton() {
        return this.button;
    }

    public void bind(ItemModel item) {
        // Load main image
        String imageUrl = item.getImageUrl();
        // TextUtils.isEmpty covers both a null and an empty URL, so either one falls through to
        // the placeholder.
        if (!TextUtils.isEmpty(imageUrl)) {
            // The placeholder shows while loading and on error. fit() scales the image to the
            // view's measured size. The tag groups the request under the application context, so
            // all of them can be paused or cancelled together.
            Picasso.get()
                    .load(imageUrl)
                    .placeholder(R.drawable.image_placeholder)
                    .error(R.drawable.image_placeholder)
                    .fit()
                    .tag(AppContextHolder.getInstance().getContext())
                    .into(this.iconView);
        } else {
            // Set explicitly so a recycled row does not keep showing the image of the item it held
            // before.
            this.iconView.setImageResource(R.drawable.image_placeholder);
        }

        // Populate UI
        this.descriptionText.setText(item.getDescription());
        this.nameText.setText(item.getName());
    }
}
