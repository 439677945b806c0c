/*
 * Maps each thing a banner tap can open to the int, 0 to 3, that Banner's type field carries.
 */
package com.ralmevan.geclassifiedkit.model;

/**
 * What a tap on a banner opens.
 */
public enum BannerType {
    BannerTypeLink(0),
    BannerTypeUser(1),
    BannerTypeClassified(2),
    BannerTypeCategory(3);

    private final int mValue;
    private BannerType(int value) {
        mValue = value;
    }
    public int getValue() {
        return mValue;
    }
}
