/*
 * A list row that shows a caller-supplied drawable next to a title.
 */
package com.ralmevan.geappkit.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;

public class IconItemViewHolder extends RecyclerView.ViewHolder {

    private ImageView iconView = this.itemView.findViewById(R.id.icon_item_icon);
    private TextView titleText = this.itemView.findViewById(R.id.title_text);

    public IconItemViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(
                R.layout.item_icon,
                parent,
                false
        ));
    }

    /**
     * Takes the drawable directly, so the caller decides where it comes from.
     */
    public void bind(Drawable icon, String title) {
        this.iconView.setImageDrawable(icon);
        this.titleText.setText(title);
    }
}
