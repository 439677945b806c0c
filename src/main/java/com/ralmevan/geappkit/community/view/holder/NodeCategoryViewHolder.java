/*
 * Inflates the category heading row and writes a NodeCategory's name into its single text view.
 */
package com.ralmevan.geappkit.community.view.holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.community.model.NodeCategory;

/**
 * A section heading in the board grid.
 */
public class NodeCategoryViewHolder extends RecyclerView.ViewHolder {

    private final TextView name;

    public NodeCategoryViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false so RecyclerView can add the view itself, while the view still
        // takes its layout params from parent.
        super(inflater.inflate(R.layout.item_node_category, parent, false));
        name = itemView.findViewById(R.id.node_category_name);
    }

    public void bind(NodeCategory category) {
        name.setText(category.getName());
    }
}
