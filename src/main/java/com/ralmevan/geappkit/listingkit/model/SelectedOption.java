/*
 * Pairs an Option with a selected flag read from JSON; neither has a setter, and selected is false
 * when the key is absent.
 */
package com.ralmevan.geappkit.listingkit.model;

import com.google.gson.annotations.SerializedName;

public class SelectedOption {
    @SerializedName("selected")
    private boolean selected;

    @SerializedName("option")
    private Option option;

    public boolean isSelected() {
        return selected;
    }

    public Option getOption() {
        return option;
    }
}
