/*
 * Read-only view of a listing attached to a message: title, thumbnail URL, price, currency symbol
 * and creation date.
 */
package com.ralmevan.geappkit.webchatkit.models;

import java.util.Date;

public interface MessageData {

    String getTitle();

    String getThumbnailUrl();

    int getPrice();

    String getCurrencySymbol();

    Date getDateCreated();
}
