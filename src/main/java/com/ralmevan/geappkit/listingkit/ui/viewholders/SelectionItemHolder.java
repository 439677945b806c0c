/*
 * Wraps a CheckedTextView found once in the constructor, and the adapter sets its text, size and
 * checked state on each bind.
 */
package com.ralmevan.geappkit.listingkit.ui.viewholders;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;

/**
 * One option cell of a selection grid: its name with a check mark.
 */
public class SelectionItemHolder extends RecyclerView.ViewHolder {

    private CheckedTextView title;

    public SelectionItemHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.selectionItem, parent, false));

        this.title = (CheckedTextView) this.itemView.findViewById(R.id.selectionTitle);
    }

    public void setTextSize(float value) {
        // The value is taken as scaled pixels, so 14 becomes 14sp and follows the user's font-size
        // setting.
        this.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, value);
    }

    public void setTitle(String value) {
        this.title.setText(value);
    }

    public void setChecked(boolean checked) {
        // The holder keeps no copy of this flag, so each bind must set it again or a recycled cell
        // keeps the earlier mark.
        this.title.setChecked(checked);
    }
}
