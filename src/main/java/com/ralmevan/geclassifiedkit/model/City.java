/*
 * Gson-filled city with the server's numeric id and a display name, read-only after parsing.
 */
package com.ralmevan.geclassifiedkit.model;

import com.google.gson.annotations.SerializedName;

/**
 * A city the user picks for listings and search.
 */
public class City {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
