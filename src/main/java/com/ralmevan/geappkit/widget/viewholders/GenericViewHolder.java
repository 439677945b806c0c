/*
 * Inflates viewholder_generic against the parent without attaching it, so the parent's layout
 * params apply and RecyclerView attaches the view itself.
 */
package com.ralmevan.geappkit.widget.viewholders;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;

/**
 * A row with no content (spacer).
 */
public class GenericViewHolder extends RecyclerView.ViewHolder {

    public GenericViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.viewholder_generic, parent, false));
    }
}
