/*
 * A named list of Attribute objects read from JSON by Gson; the id can be set but has no getter,
 * and setAttributes replaces the whole list.
 */
package com.ralmevan.geappkit.listingkit.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AttributeGroup {
    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("attributes")
    private List<Attribute> attributes;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<Attribute> attributes) {
        this.attributes = attributes;
    }
}
