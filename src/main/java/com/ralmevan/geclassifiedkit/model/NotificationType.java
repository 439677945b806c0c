/*
 * Maps each notification subject to the int, 0 to 4, that Notification's type field carries;
 * review shifts the later ones up by one against BannerType.
 */
package com.ralmevan.geclassifiedkit.model;

/**
 * What a notification is about, and so what a tap on it opens.
 */
public enum NotificationType {
    NotificationTypeLink(0),
    NotificationTypeUser(1),
    NotificationTypeReview(2),
    NotificationTypeClassified(3),
    NotificationTypeCategory(4);

    private final int mValue;
    private NotificationType(int value) {
        mValue = value;
    }
    public int getValue() {
        return mValue;
    }
}
