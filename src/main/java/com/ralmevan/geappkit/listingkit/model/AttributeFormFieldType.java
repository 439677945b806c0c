/*
 * Enumerates the kinds of form field, each bound to a fixed int code that getValue returns.
 */
package com.ralmevan.geappkit.listingkit.model;

import java.util.HashMap;
import java.util.Map;

public enum AttributeFormFieldType {
    AttributeFormFieldTypeText(0),
    AttributeFormFieldTypeTextView(1),
    AttributeFormFieldTypeInteger(2),
    AttributeFormFieldTypeBoolean(3),
    AttributeFormFieldTypeDatePicker(4),
    AttributeFormFieldTypeCategoryPicker(5),
    AttributeFormFieldTypePlacePicker(6),
    AttributeFormFieldTypeSingleChoice(7),
    AttributeFormFieldTypeMultipleChoice(8),
    AttributeFormFieldTypeMultipleGridChoice(9),
    AttributeFormFieldTypeStorePicker(10),
    AttributeFormFieldTypeAddressMap(11),
    AttributeFormFieldTypeUser(12),
    AttributeFormFieldTypeRating(13),
    AttributeFormFieldTypeShare(14),
    AttributeFormFieldTypeListingAd(15),
    /**
     * The group entry uses 100, not 16, so the codes are not contiguous and cannot serve as an
     * index into values().
     */
    AttributeFormFieldTypeAttributeGroup(100);

    private final int mValue;
    private AttributeFormFieldType(int value) {
        mValue = value;
    }
    public int getValue() {
        return mValue;
    }
    /**
     * Raw map from boxed int code to constant, filled once by the static block below when the
     * class loads; it must stay above that block, and two constants sharing a code would leave
     * only the later one.
     */
    private static Map valueMap = new HashMap();
    static {
        AttributeFormFieldType[] types = AttributeFormFieldType.values();
        for (int i = 0; i < types.length; i++) {
            valueMap.put(types[i].mValue, types[i]);
        }
    }

}
