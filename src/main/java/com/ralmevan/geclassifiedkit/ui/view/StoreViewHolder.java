/*
 * Inflates a store row and fills it with the name and address of a Location.
 */
package com.ralmevan.geclassifiedkit.ui.view;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.model.Location;

/**
 * A store row: its name and address.
 */
public class StoreViewHolder extends RecyclerView.ViewHolder {

    private final TextView name;
    private final TextView address;

    public StoreViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.item_store, parent, false));
        name = itemView.findViewById(R.id.store_name);
        address = itemView.findViewById(R.id.store_address);
    }

    /**
     * Both texts are set on every bind, so a recycled row never keeps text from the store it
     * showed before; the store must not be null.
     */
    public void bind(Location store) {
        name.setText(store.getName());
        address.setText(store.getAddress());
    }
}
