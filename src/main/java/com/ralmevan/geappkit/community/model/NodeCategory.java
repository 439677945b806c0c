/*
 * Gson model of a named section and its boards; getNodes returns null when the JSON has no nodes
 * key.
 */
package com.ralmevan.geappkit.community.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A section grouping forum boards, as the sections endpoint lists them.
 */
public class NodeCategory {

    @SerializedName("name")
    private String name;

    @SerializedName("nodes")
    private List<Node> nodes;

    public String getName() {
        return name;
    }

    public List<Node> getNodes() {
        return nodes;
    }
}
