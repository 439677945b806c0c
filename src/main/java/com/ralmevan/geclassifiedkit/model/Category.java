/*
 * Gson-filled listing category that nests its own kind, so one JSON object brings back a whole
 * tree of categories through the subcategories field.
 */
package com.ralmevan.geclassifiedkit.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A listing category with its subcategories; featured ones are shown on the post screen.
 */
public class Category {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("icon_url")
    private String iconUrl;

    /**
     * False when the key is missing.
     */
    @SerializedName("featured")
    private boolean featured;

    /**
     * Null when the key is absent, so check before iterating; each element may carry subcategories
     * of its own.
     */
    @SerializedName("subcategories")
    private List<Category> subcategories;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public boolean isFeatured() {
        return featured;
    }

    public List<Category> getSubcategories() {
        return subcategories;
    }
}
