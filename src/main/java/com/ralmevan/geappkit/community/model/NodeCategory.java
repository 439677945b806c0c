package com.ralmevan.geappkit.community.model;

import com.google.gson.annotations.SerializedName;

/**
 * A section grouping forum boards, as the sections endpoint lists them.
 */
public class NodeCategory {

    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }
}
