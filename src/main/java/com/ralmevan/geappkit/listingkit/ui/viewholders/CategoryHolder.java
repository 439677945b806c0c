/*
 * Shows an Option as a category row: bind writes the option's name and swaps the icon between the
 * on and off checkbox drawables according to its checked flag.
 */
package com.ralmevan.geappkit.listingkit.ui.viewholders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.listingkit.model.Option;

public class CategoryHolder extends RecyclerView.ViewHolder {

    private Context context;
    private TextView label;
    private ImageView icon;

    /**
     * The context is kept only to load those drawables in bind; the row is inflated without
     * attaching to the parent.
     */
    public CategoryHolder(LayoutInflater inflater, ViewGroup parent, Context context){
        super(inflater.inflate(R.layout.categoryItem, parent, false));

        this.context = context;
        this.label = (TextView) this.itemView.findViewById(R.id.categoryLabel);
        this.icon = (ImageView) this.itemView.findViewById(R.id.categoryIcon);
    }

    public void bind(Option option) {
        label.setText(option.getName());
        // Both branches set the icon, so a recycled row always matches the option it is bound to.
        if (option.isChecked()) {
            this.icon.setImageDrawable(this.context.getDrawable(R.drawable.checkboxOn));
        } else {
            this.icon.setImageDrawable(this.context.getDrawable(R.drawable.checkboxOff));
        }
    }
}
