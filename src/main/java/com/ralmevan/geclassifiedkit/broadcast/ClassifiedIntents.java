/*
 * Builds and reads the three listing broadcasts, each told apart by its action string. The update
 * intent carries the id and the listing serialized with Gson, the change intent carries the id,
 * status and status text, and the delete intent carries only the id. The extra keys are private,
 * so only this class's getters read what its factories write.
 */
package com.ralmevan.geclassifiedkit.broadcast;

import android.content.Intent;

import com.ralmevan.geclassifiedkit.model.Classified;
import com.google.gson.Gson;

/**
 * Reads the extras of the listing broadcasts (kUpdate/Change/DeleteClassifiedSucceedNotification):
 * the listing's id, the updated listing as JSON, and its new status with the status text.
 */
public class ClassifiedIntents {

    private static final String EXTRA_CLASSIFIED_ID = "co.ralmevan.assistant.classified_id";
    private static final String EXTRA_CLASSIFIED = "co.ralmevan.assistant.classified";
    private static final String EXTRA_STATUS = "co.ralmevan.assistant.status";
    private static final String EXTRA_STATUS_TEXT = "co.ralmevan.assistant.status_text";

    /**
     * The update broadcast of a listing saved on the server.
     */
    public static Intent createUpdateIntent(Classified classified) {
        Intent intent = new Intent("kUpdateClassifiedSucceedNotification");
        intent.putExtra(EXTRA_CLASSIFIED_ID, classified.getId());
        // The listing travels as a JSON string, and getClassified parses it back into a new
        // Classified object.
        intent.putExtra(EXTRA_CLASSIFIED, new Gson().toJson(classified));
        return intent;
    }

    /**
     * The change broadcast of a listing whose status was changed (sold, reserved or active).
     */
    public static Intent createChangeIntent(int classifiedId, int status, String statusText) {
        Intent intent = new Intent("kChangeClassifiedSucceedNotification");
        intent.putExtra(EXTRA_CLASSIFIED_ID, classifiedId);
        intent.putExtra(EXTRA_STATUS, status);
        intent.putExtra(EXTRA_STATUS_TEXT, statusText);
        return intent;
    }

    /**
     * The delete broadcast of a listing removed on the server.
     */
    public static Intent createDeleteIntent(int classifiedId) {
        Intent intent = new Intent("kDeleteClassifiedSucceedNotification");
        intent.putExtra(EXTRA_CLASSIFIED_ID, classifiedId);
        return intent;
    }

    public static int getClassifiedId(Intent intent) {
        return intent.getIntExtra(EXTRA_CLASSIFIED_ID, 0);
    }

    public static Classified getClassified(Intent intent) {
        String json = intent.getStringExtra(EXTRA_CLASSIFIED);
        // Change and delete intents carry no listing extra, so for them this returns null rather
        // than a Classified.
        return json != null ? new Gson().fromJson(json, Classified.class) : null;
    }

    public static int getStatus(Intent intent) {
        // Only the change intent sets a status; on update or delete intents this returns 0, the
        // same value as a real status of 0.
        return intent.getIntExtra(EXTRA_STATUS, 0);
    }

    public static String getStatusText(Intent intent) {
        return intent.getStringExtra(EXTRA_STATUS_TEXT);
    }
}
