/*
 * The top-level listing form read from JSON: a currency symbol, a flag for phone verification, and
 * a list of AttributeGroup objects, each holding its own Attribute entries.
 */
package com.ralmevan.geappkit.listingkit.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ListingForm {

    @SerializedName("currency_symbol")
    private String currencySymbol;
    @SerializedName("phone_verify")
    private boolean phoneVerify;
    @SerializedName("attribute_groups")
    private List<AttributeGroup> attributeGroups;

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public boolean isPhoneVerify() {
        return phoneVerify;
    }

    public List<AttributeGroup> getAttributeGroups() {
        return attributeGroups;
    }

    /**
     * Stores the given list reference as is; the groups are not copied.
     */
    public void setAttributeGroups(List<AttributeGroup> attributeGroups) {
        this.attributeGroups = attributeGroups;
    }
}
