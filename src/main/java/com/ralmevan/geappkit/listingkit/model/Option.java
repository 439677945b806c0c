/*
 * One selectable choice read from JSON, made of an id and a name, plus a checked flag set through
 * setChecked. Equality compares the id, and toString returns the name.
 */
package com.ralmevan.geappkit.listingkit.model;

import com.google.gson.annotations.SerializedName;

public class Option {
    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;

    private boolean checked;

    /**
     * Returns null when the JSON had no name.
     */
    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof Option)) {
            return super.equals(o);
        }

        Option other = (Option) o;
        // Two options with id 3 are equal even if their names or checked flags differ, so
        // List.contains and indexOf find a choice by id.
        return other.getId() == id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
