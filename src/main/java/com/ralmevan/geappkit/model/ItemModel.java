/*
 * Read-only item data that the row view holders display.
 */
package com.ralmevan.geappkit.model;

public interface ItemModel {
    String getName();

    String getDescription();

    String getImageUrl();

    float getRatio();

    int getPriority();

    int getFollowerCount();

    int getFollowingCount();
}
