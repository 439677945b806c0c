/*
 * Read-only view of the other party in a dialog: username, contact name and join date.
 */
package com.ralmevan.geappkit.webchatkit.models;

import java.util.Date;

public interface DialogData {

    String getUsername();

    String getContactName();

    Date getDateJoined();
}
