package com.ralmevan.geappkit.webchatkit.models;

import java.util.Date;

/**
 * Supplied by the host through ApiProvider.findMessage; only read here.
 */
public interface MessageData {

    String getUserId();

    String getName();

    int getStatus();

    String getText();

    Date getCreatedAt();
}
