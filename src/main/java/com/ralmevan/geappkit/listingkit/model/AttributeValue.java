/*
 * Holds one stored answer for an attribute as read from JSON: text, integer, boolean and date
 * forms, plus the selected options and the Attribute it belongs to. Only the attribute can be
 * replaced after loading.
 */
package com.ralmevan.geappkit.listingkit.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class AttributeValue {
    @SerializedName("value")
    private String value;
    /**
     * Primitive fields cannot be null, so a missing integer_value or boolean_value reads as 0 or
     * false, the same as an explicit one.
     */
    @SerializedName("integer_value")
    private int integerValue;
    @SerializedName("boolean_value")
    private boolean booleanValue;
    @SerializedName("date_value")
    private Date dateValue;
    @SerializedName("attribute")
    private Attribute attribute;
    @SerializedName("options")
    private List<SelectedOption> options;

    public String getValue() {
        return value;
    }

    public int getIntegerValue() {
        return integerValue;
    }

    public boolean isBooleanValue() {
        return booleanValue;
    }

    public Date getDateValue() {
        return dateValue;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public void setAttribute(Attribute attribute) {
        this.attribute = attribute;
    }

    public List<SelectedOption> getOptions() {
        return options;
    }
}
