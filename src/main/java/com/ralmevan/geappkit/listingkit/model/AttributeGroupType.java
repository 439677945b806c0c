/*
 * Enumerates the kinds of attribute group, each bound to an int code returned by getValue; codes 0
 * to 8 are contiguous and the group kind uses 100.
 */
package com.ralmevan.geappkit.listingkit.model;

import java.util.HashMap;
import java.util.Map;

public enum AttributeGroupType {
    AttributeGroupTypeBasic(0),
    AttributeGroupTypeCategory(1),
    AttributeGroupTypeDescription(2),
    AttributeGroupTypePhoneNumber(3),
    AttributeGroupTypeDetails(4),
    AttributeGroupTypeUser(5),
    AttributeGroupTypeShare(6),
    AttributeGroupTypeListingAd(7),
    AttributeGroupTypeMap(8),
    AttributeGroupTypeGroup(100);

    private final int mValue;
    private AttributeGroupType(int value) {
        mValue = value;
    }
    public int getValue() {
        return mValue;
    }
    /**
     * Filled once by the static block from values(), keyed by each constant's code; since all ten
     * codes differ, it ends up with ten entries.
     */
    private static Map valueMap = new HashMap();
    static {
        AttributeGroupType[] types = AttributeGroupType.values();
        for (int i = 0; i < types.length; i++) {
            valueMap.put(types[i].mValue, types[i]);
        }
    }
}
