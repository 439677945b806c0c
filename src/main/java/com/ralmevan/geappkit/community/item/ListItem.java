/*
 * Plain mutable holder; nothing enforces which fields are set, so readers decide the row's kind by
 * which fields are non-null.
 */
package com.ralmevan.geappkit.community.item;

import com.ralmevan.geappkit.community.model.Node;
import com.ralmevan.geappkit.community.model.NodeCategory;

/**
 * One row of the forum's board grid: a section heading, or up to two boards side by side.
 */
public class ListItem {

    private NodeCategory category;
    private Node leftNode;
    /**
     * Null when the row has a single board; NodeViewHolder then shows a blank right cell.
     */
    private Node rightNode;

    public NodeCategory getCategory() {
        return category;
    }

    public void setCategory(NodeCategory category) {
        this.category = category;
    }

    public Node getLeftNode() {
        return leftNode;
    }

    public void setLeftNode(Node leftNode) {
        this.leftNode = leftNode;
    }

    public Node getRightNode() {
        return rightNode;
    }

    public void setRightNode(Node rightNode) {
        this.rightNode = rightNode;
    }
}
