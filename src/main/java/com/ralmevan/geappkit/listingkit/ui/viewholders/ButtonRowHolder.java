/*
 * Binds a ListingDetails to a row of three buttons and two labels. bind restyles the toggle button
 * from the verified flag and writes the view and like counts, while callers attach their own click
 * handlers through the button getters. Colors and strings come from the shared context held by
 * AppContextHolder, so that holder must be initialised before bind runs.
 */
package com.ralmevan.geappkit.listingkit.ui.viewholders;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geappkit.listingkit.model.ListingDetails;

import java.util.Locale;

public class ButtonRowHolder extends RecyclerView.ViewHolder {

    private Button toggleButton, secondaryButton, tertiaryButton;
    private TextView countLabel, totalLabel;

    public Button getToggleButton() {
        return toggleButton;
    }

    public Button getSecondaryButton() {
        return secondaryButton;
    }

    public Button getTertiaryButton() {
        return tertiaryButton;
    }

    /**
     * Inflates without attaching to the parent, as RecyclerView requires, then caches each child
     * view once so bind does no lookups.
     */
    public ButtonRowHolder(LayoutInflater inflater, ViewGroup parent){
        super(inflater.inflate(R.layout.buttonRow, parent, false));

        this.toggleButton = (Button) this.itemView.findViewById(R.id.toggleButton);
        this.secondaryButton = (Button) this.itemView.findViewById(R.id.secondaryButton);
        this.countLabel = (TextView) this.itemView.findViewById(R.id.countLabel);
        this.tertiaryButton = (Button) this.itemView.findViewById(R.id.tertiaryButton);
        this.totalLabel = (TextView) this.itemView.findViewById(R.id.totalLabel);
    }

    public void bind(ListingDetails details) {
        // Both branches set text, color and background, so a recycled holder never keeps the
        // previous listing's styling.
        if (details.isVerified()) {
            this.toggleButton.setText(R.string.toggleSelected);
            this.toggleButton.setTextColor(AppContextHolder.getInstance().getContext().getResources().getColor(R.color.toggleSelectedText));
            this.toggleButton.setBackgroundResource(R.drawable.toggleButtonSelectedBackground);
        } else {
            this.toggleButton.setText(R.string.toggleUnselected);
            this.toggleButton.setTextColor(AppContextHolder.getInstance().getContext().getResources().getColor(R.color.toggleUnselectedText));
            this.toggleButton.setBackgroundResource(R.drawable.toggleButtonBackground);
        }
        // Locale.US keeps the digits ASCII whatever the device locale; a view count of 12 gives
        // "12 " followed by the views string.
        this.countLabel.setText(String.format(Locale.US, "%d %s", details.getViewCount(), AppContextHolder.getInstance().getContext().getString(R.string.views)));
        this.totalLabel.setText(String.format(Locale.US, "%d %s", details.getLikeCount(), AppContextHolder.getInstance().getContext().getString(R.string.likes)));
    }
}
