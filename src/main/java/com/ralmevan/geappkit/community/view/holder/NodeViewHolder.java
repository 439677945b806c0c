/*
 * Inflates a two-cell board row and fills each cell with a board name from a ListItem. The cells
 * are exposed so the adapter can attach its own tap handlers.
 */
package com.ralmevan.geappkit.community.view.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.community.item.ListItem;

/**
 * Two boards side by side; the right cell is blank when the row has one board.
 */
public class NodeViewHolder extends RecyclerView.ViewHolder {

    private final TextView left;
    private final TextView right;

    public NodeViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.item_node, parent, false));
        left = itemView.findViewById(R.id.node_left);
        right = itemView.findViewById(R.id.node_right);
    }

    public void bind(ListItem item) {
        // A row bound here must have a left node, because its name is read without a null check.
        left.setText(item.getLeftNode().getName());
        // Setting null clears text left over from a recycled two-board row.
        right.setText(item.getRightNode() != null ? item.getRightNode().getName() : null);
    }

    public View getLeftView() {
        return left;
    }

    public View getRightView() {
        return right;
    }
}
