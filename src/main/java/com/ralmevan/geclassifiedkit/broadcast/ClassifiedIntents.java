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

    public static int getClassifiedId(Intent intent) {
        return intent.getIntExtra(EXTRA_CLASSIFIED_ID, 0);
    }

    public static Classified getClassified(Intent intent) {
        String json = intent.getStringExtra(EXTRA_CLASSIFIED);
        return json != null ? new Gson().fromJson(json, Classified.class) : null;
    }

    public static int getStatus(Intent intent) {
        return intent.getIntExtra(EXTRA_STATUS, 0);
    }

    public static String getStatusText(Intent intent) {
        return intent.getStringExtra(EXTRA_STATUS_TEXT);
    }
}
