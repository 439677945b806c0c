/*
 * Keeps the rating state in a private SharedPreferences file. update counts launches and stamps
 * the first one, and refresh checks both against the static Config before showing the dialog. A
 * prompted flag limits the dialog to one showing. update should run before refresh, or refresh
 * sees no first launch and counts zero days.
 */
package com.ralmevan.geappkit.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;

import com.ralmevan.geappkit.R;

/**
 * Asks the user once to rate the app, after it has come to the foreground Config.launches times
 * and was first used at least Config.days days ago; and hides the soft keyboard.
 */
public class ViewUtils {

    /**
     * Thresholds for refresh; both must be reached before the prompt shows.
     */
    public static class Config {
        private final int launches;
        private final int days;

        public Config(int launches, int days) {
            this.launches = launches;
            this.days = days;
        }
    }

    private static final String PREFERENCES = "com.ralmevan.geappkit.rating";
    private static final String KEY_LAUNCHES = "launches";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_PROMPTED = "prompted";

    /**
     * Defaults of 0 and 0 make the prompt due on the first refresh until setConfig installs other
     * thresholds; every caller shares this one Config.
     */
    private static Config config = new Config(0, 0);

    public static void setConfig(Config config) {
        ViewUtils.config = config;
    }

    /**
     * Counts one launch (the app came to the foreground).
     */
    public static void update(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Written only when absent, so later launches keep the original timestamp.
        if (!preferences.contains(KEY_FIRST_LAUNCH))
            editor.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
        // Both the optional timestamp and the new count go out in the one apply, which writes to
        // disk in the background.
        editor.putInt(KEY_LAUNCHES, preferences.getInt(KEY_LAUNCHES, 0) + 1).apply();
    }

    /**
     * Shows the rating prompt over the activity when it is due and was never shown.
     */
    public static void refresh(final Context context, final Activity activity) {
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // With no stored first launch the current time is used, giving 0 days, so a positive
        // Config.days holds the prompt back.
        long firstLaunch = preferences.getLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
        // Whole days by integer division: 47 hours since the first launch count as 1 day.
        long days = (System.currentTimeMillis() - firstLaunch) / (24L * 60 * 60 * 1000);
        // Example: with Config(5, 3), four launches or a first launch two days ago each return
        // early; five launches and three days pass.
        if (preferences.getBoolean(KEY_PROMPTED, false)
                || preferences.getInt(KEY_LAUNCHES, 0) < config.launches
                || days < config.days)
            return;
        // The flag is saved before the dialog shows, so dismissing it or choosing later still
        // counts as prompted and it does not come back.
        preferences.edit().putBoolean(KEY_PROMPTED, true).apply();
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The market scheme opens the store's page for this app's package.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName()));
                        try {
                            // When no app handles market links the exception is caught and the tap
                            // does nothing.
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException ignored) {
                        }
                    }
                })
                .setNegativeButton(R.string.rate_later, null)
                .show();
    }

    public static void hideKeyboard(Context context, Activity activity) {
        // If either argument is null, nothing happens.
        if (context == null || activity == null)
            return;
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view's token is used; it belongs to the same window.
        if (view == null)
            view = activity.getWindow().getDecorView();
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
