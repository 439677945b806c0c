/*
 * Inflates the add tile from addPhotoItem and keeps no views or state of its own.
 */
package com.ralmevan.geappkit.listingkit.ui.viewholders;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;

/**
 * The gallery's add tile; the gallery handles its taps.
 */
public class AddPhotoHolder extends RecyclerView.ViewHolder {

    public AddPhotoHolder(LayoutInflater inflater, ViewGroup parent) {
        // Passing false leaves attaching to the RecyclerView, which adds the item view itself.
        super(inflater.inflate(R.layout.addPhotoItem, parent, false));
    }
}
