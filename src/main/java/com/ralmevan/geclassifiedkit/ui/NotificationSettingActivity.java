/*
 * Lets the user view and edit push-notification preferences held in one NotificationSettings
 * object. The preferences are fetched once on creation. Until the fetch succeeds, the adapter
 * shows the values of a default instance and loaded stays false. Each switch row's listener writes
 * directly into whichever settings object is current, and leaving by back or by up sends the whole
 * object to the server. Five rows are shown, or eight when CountryManager reports Singapore, with
 * position 5 a non-switch row. At creation, if system notifications are turned off for the app, a
 * dialog offers to open the app's system settings page.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.log.Logger;
import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geappkit.widget.viewholders.GenericViewHolder;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.model.NotificationSettings;
import com.ralmevan.geclassifiedkit.session.CountryManager;
import com.ralmevan.geclassifiedkit.ui.view.NotificationSettingViewHolder;

public class NotificationSettingActivity extends ApiErrorActivity {
    private RecyclerView recyclerView;
    /**
     * Starts as a default instance and is replaced wholesale when the fetch succeeds. Anything a
     * switch wrote into the default instance before then is discarded. The listeners read this
     * field when they fire, so they always write to the current object.
     */
    private NotificationSettings settings = new NotificationSettings();
    /**
     * Set only by a successful fetch. saveSettings sends nothing while it is false, so a failed
     * load never overwrites the server's values with defaults.
     */
    private boolean loaded;

    public static Intent createIntent(Context context) {
        return new Intent(context, NotificationSettingActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_setting);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.notification_setting_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecyclerViewHelper.setup(this, recyclerView);
        initAdapter();
        // The fetch is started before the dialog check and does not depend on how the dialog is
        // answered.
        loadSettings();

        // Offer to open the app's system settings when notifications are disabled.
        if (!NotificationManagerCompat.from(AppContextHolder.getInstance().getContext()).areNotificationsEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle((CharSequence) null)
                .setMessage(R.string.notifications_disabled_message)
                .setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A "package" URI carrying this app's package name targets this app's
                        // details page in system settings.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // The handler does nothing. The dialog still closes when the button is
                    // pressed.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
        }
    }

    @Override
    public void onBackPressed() {
        // Saves before leaving. The request is not awaited, so its callbacks may run after the
        // activity is finishing. If loading has not succeeded yet, nothing is sent.
        saveSettings();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing inflated leaves the options menu empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up saves the same way back does, and the save is started before finish.
            saveSettings();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initAdapter() {
        NotificationSettingAdapter adapter = new NotificationSettingAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * View type 0 is a switch row drawn with NotificationSettingViewHolder; type 1 is the
     * separator at position 5, drawn with GenericViewHolder.
     */
    private class NotificationSettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(NotificationSettingActivity.this);
            if (i == 0) {
                return new NotificationSettingViewHolder(inflater, viewGroup);
            } else {
                return new GenericViewHolder(inflater, viewGroup);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            // The separator row has nothing to bind.
            if (getItemViewType(position) != 0) {
                return;
            }
            NotificationSettingViewHolder pushViewHolder = (NotificationSettingViewHolder) viewHolder;
            // Each position maps to one field: 0 announcement, 1 favourite change, 2 new follower,
            // 3 new review, 4 chat, 6 new reply, 7 new like. Position 5 never reaches this switch
            // because it is type 1.
            switch (position) {
                case 0:
                    // The listener is set before bind, so any change bind makes to the switch
                    // reaches this row's own setter rather than the previous listener of a
                    // recycled holder, which writes a different field.
                    pushViewHolder.getSwitch().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            settings.setAnnouncementOn(isChecked);
                        }
                    });
                    pushViewHolder.bind(getString(R.string.push_announcement), settings.getAnnouncementOn());
                    break;
                case 1:
                    pushViewHolder.getSwitch().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            settings.setFavoriteChangeOn(isChecked);
                        }
                    });
                    pushViewHolder.bind(getString(R.string.push_favorite_change), settings.getFavoriteChangeOn());
                    break;
                case 2:
                    pushViewHolder.getSwitch().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            settings.setNewFollowerOn(isChecked);
                        }
                    });
                    pushViewHolder.bind(getString(R.string.push_new_follower), settings.getNewFollowerOn());
                    break;
                case 3:
                    pushViewHolder.getSwitch().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            settings.setNewReviewOn(isChecked);
                        }
                    });
                    pushViewHolder.bind(getString(R.string.push_new_review), settings.getNewReviewOn());
                    break;
                case 4:
                    pushViewHolder.getSwitch().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            settings.setChatOn(isChecked);
                        }
                    });
                    pushViewHolder.bind(getString(R.string.push_chat), settings.getChatOn());
                    break;

                case 6:
                    pushViewHolder.getSwitch().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            settings.setNewReplyOn(isChecked);
                        }
                    });
                    pushViewHolder.bind(getString(R.string.push_new_reply), settings.getNewReplyOn());
                    break;

                case 7:
                    pushViewHolder.getSwitch().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            settings.setNewLikeOn(isChecked);
                        }
                    });
                    pushViewHolder.bind(getString(R.string.push_new_like), settings.getNewLikeOn());
                    break;
                default:
                    break;
            }
        }

        // Position 5 is a separator row; all other rows are switches.
        @Override
        public int getItemViewType(int position) {
            // With 5 rows, positions 0 to 4 are all switches. With 8 rows, position 5 is the
            // separator and positions 6 and 7 add the reply and like switches.
            if (position == 0 || position == 1 || position == 2 || position == 3 || position == 4 || position == 6 || position == 7) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public int getItemCount() {
            // The Singapore check decides whether the separator, new-reply and new-like rows exist
            // at all. Their fields are still sent on save either way.
            if (CountryManager.getInstance().isSingapore()) {
                return 8;
            }
            return 5;
        }
    }

    private void loadSettings() {
        ApiClient.getInstance().fetchPushSettings(new ApiCallback<NotificationSettings>() {
            @Override
            public void onSuccess(NotificationSettings object) {
                // Switches bound before this point still show the default values until the refresh
                // below rebinds them.
                settings = object;
                loaded = true;
                // Rebinds every row so the switches show the fetched values.
                recyclerView.getAdapter().notifyDataSetChanged();
                Logger.debug("NotificationSettingActivity", "loadNotificationSetting");
            }

            @Override
            public void onError(ApiError apiError) {
                Logger.error("NotificationSettingActivity", apiError.getMessage());
                // loaded stays false after a failure, so leaving this screen later sends nothing.
                handleError(apiError);
            }
        });
    }

    /**
     * Sends every field, changed or not, once the settings have loaded, so the defaults never
     * overwrite the stored ones. A failure is only logged and passed to handleError, with no retry.
     */
    private void saveSettings() {
        if (!loaded) {
            return;
        }
        ApiClient.getInstance().updatePushSettings(settings, new ApiCallback<String>() {
            @Override
            public void onSuccess(String object) {
                Logger.debug("NotificationSettingActivity", "updateNotificationSetting");
            }

            @Override
            public void onError(ApiError apiError) {
                Logger.error("NotificationSettingActivity", apiError.getMessage());
                handleError(apiError);
            }
        });
    }
}
