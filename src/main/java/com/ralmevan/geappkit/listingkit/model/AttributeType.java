/*
 * Enumerates attribute kinds with fixed int codes: 0 to 10 for the specific kinds and 100 for a
 * group; getValue returns the code.
 */
package com.ralmevan.geappkit.listingkit.model;

import java.util.HashMap;
import java.util.Map;

public enum AttributeType {
    AttributeTypeDefault(0),
    AttributeTypeCategory(1),
    AttributeTypeTitle(2),
    AttributeTypePrice(3),
    AttributeTypeAddress(4),
    AttributeTypeDescription(5),
    AttributeTypePhoneNumber(6),
    AttributeTypeQuery(7),
    AttributeTypeMinimumPrice(8),
    AttributeTypeMaximumPrice(9),
    AttributeTypePostalCode(10),
    AttributeTypeGroup(100);

    private final int mValue;
    private AttributeType(int value) {
        mValue = value;
    }
    public int getValue() {
        return mValue;
    }
    /**
     * Keyed by the boxed int code; the static block adds all twelve constants once when the class
     * loads, and Map.put would keep only the last constant if two shared a code.
     */
    private static Map valueMap = new HashMap();
    static {
        AttributeType[] types = AttributeType.values();
        for (int i = 0; i < types.length; i++) {
            valueMap.put(types[i].mValue, types[i]);
        }
    }
}
