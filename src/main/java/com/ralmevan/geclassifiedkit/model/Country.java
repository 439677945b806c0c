/*
 * Gson-filled country: a two-letter region code and the name to show for it, both null if absent.
 */
package com.ralmevan.geclassifiedkit.model;

import com.google.gson.annotations.SerializedName;

/**
 * A country: its ISO 3166 region code (e.g. "SG") and its display name.
 */
public class Country {

    @SerializedName("code")
    private String code;

    @SerializedName("name")
    private String name;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
