/*
 * Settings screen built as a fixed seven-row RecyclerView in which each row's kind and action
 * depend only on its position. getItemViewType maps positions to four holder kinds, and
 * onBindViewHolder fills each row. The category rows open notification settings, an email feedback
 * composer and the store listing, the button row asks the user to confirm logout, and the last row
 * shows the version. Logout calls the server, then clears chat, API, account and session state
 * whatever the server replies, and finishes with RESULT_OK. While the logout request runs,
 * showLoading swaps the list for a progress bar.
 */
package co.ralmevan.assistant.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import co.ralmevan.assistant.R;
import co.ralmevan.assistant.api.ApiClient;
import co.ralmevan.assistant.data.SessionManager;
import co.ralmevan.assistant.ui.util.RecyclerViewStyler;
import co.ralmevan.assistant.ui.view.ButtonViewHolder;
import co.ralmevan.assistant.ui.view.CategoryViewHolder;
import co.ralmevan.assistant.ui.view.PlaceholderViewHolder;
import co.ralmevan.assistant.ui.view.SectionHeaderHolder;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.webchatkit.account.ChatAccountManager;
import com.ralmevan.geappkit.webchatkit.registry.ChatRegistry;
import com.ralmevan.geappkit.webchatkit.store.ChatStore;

public class SettingActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    /**
     * No extras are needed, since this screen reads no intent data.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, SettingActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Prepare the layout.
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        progressBar = (ProgressBar) findViewById(R.id.setting_progress_bar);
        recyclerView = (RecyclerView) findViewById(R.id.setting_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecyclerViewStyler.apply(this, recyclerView);

        setupAdapter();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are inflated; only the Up button set up in onCreate appears.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Back button clicked.
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Adapter for the setting items.
     */
    private class SettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(SettingActivity.this);

            // View type codes are 0 for a button, 1 for a category, 2 for a section header and
            // anything else for a placeholder; they must match the values getItemViewType returns.
            if (viewType == 0) {
                return new ButtonViewHolder(inflater, parent);
            } else if (viewType == 1) {
                return new CategoryViewHolder(inflater, parent);
            } else if (viewType == 2) {
                return new SectionHeaderHolder(inflater, parent);
            } else {
                return new PlaceholderViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The type is recomputed from the position, so it matches the holder that
            // onCreateViewHolder built for that position.
            int viewType = getItemViewType(position);

            if (viewType == 0) {
                // A button.
                ButtonViewHolder buttonHolder = (ButtonViewHolder) holder;
                buttonHolder.getTitleView().setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                buttonHolder.setTitle(getString(R.string.setting_action_logout));
                buttonHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // logout runs only after the user confirms in this dialog; the negative
                        // button has an empty handler, so it only closes the dialog.
                        new AlertDialog.Builder(SettingActivity.this)
                                .setTitle(R.string.setting_action_logout)
                                .setMessage(R.string.setting_confirm_logout)
                                .setPositiveButton(R.string.setting_action_logout, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        logout();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                })
                                .show();
                    }
                });
            } else if (viewType == 1) {
                // A category.
                CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
                // Only positions 0, 2 and 3 are categories in getItemViewType, so these three
                // cases cover every category row; a position moved to the category type there
                // needs its own case here.
                switch (position) {
                    case 0:
                        categoryHolder.setTitle(getString(R.string.title_activity_notification_setting));
                        categoryHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = NotificationSettingActivity.createIntent(SettingActivity.this);
                                startActivity(intent);
                            }
                        });
                        break;
                    case 2:
                        categoryHolder.setTitle(getString(R.string.setting_feedback));
                        categoryHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // ACTION_SENDTO with a bare mailto URI targets email apps, and the
                                // recipient and subject are passed as extras.
                                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@app.example"});
                                intent.putExtra(Intent.EXTRA_SUBJECT, String.format("[狮城助手 v%s]", "1.9.4"));

                                // startActivity throws ActivityNotFoundException when no app
                                // handles the intent; catching it shows a toast instead of
                                // crashing.
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException err) {
                                    Toast.makeText(SettingActivity.this, R.string.setting_email_app_not_found, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        break;
                    case 3:
                        categoryHolder.setTitle(getString(R.string.setting_review));
                        categoryHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The store listing is opened with ACTION_VIEW on a web URL, so
                                // any app that handles that link can take it.
                                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=co.ralmevan.assistant")
                                        .buildUpon()
                                        .build();

                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                        });
                        break;
                }
            } else if (viewType == 2) {
                // A section header.
                SectionHeaderHolder sectionHolder = (SectionHeaderHolder) holder;
                sectionHolder.getTitleView().setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                // The version text is a fixed literal and is not read from the installed package.
                sectionHolder.setTitle(String.format("VERSION %s", "1.9.4"));
            }
        }

        @Override
        public int getItemCount() {
            // Fixed at seven rows, positions 0 to 6, all of which getItemViewType maps.
            return 7;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions 1 and 4 fall through to the placeholder type; for example, position 4
            // returns 3, gets a PlaceholderViewHolder, and onBindViewHolder leaves it untouched.
            if (position == 0 || position == 2 || position == 3) {
                return 1; // Category holder.
            } else if (position == 5) {
                return 0; // Button holder.
            } else if (position == 6) {
                return 2; // Section header holder.
            } else {
                return 3; // Placeholder holder.
            }
        }
    }

    /**
     * Setup the adapter.
     */
    private void setupAdapter() {
        SettingAdapter adapter = new SettingAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Logout. Clear all local data.
     */
    private void logout() {
        // The list is hidden while the request runs, so the logout row cannot be tapped again.
        showLoading(true);

        ApiClient.getInstance().logout(new ApiCallback<String>() {
            @Override
            public void onSuccess(String s) {
                showLoading(false);
                clearSessionAndExit();
            }

            @Override
            public void onError(ApiError err) {
                // A failed server logout still clears local state, so the user is signed out
                // locally either way.
                showLoading(false);
                clearSessionAndExit();
            }
        });
    }

    /**
     * Clear session and exit, called when logout.
     */
    private void clearSessionAndExit() {
        // Remove all local data.
        ChatStore.getInstance().reset();
        ChatRegistry.getInstance().clear();
        // The cast to String sets which setAuthToken signature the null argument binds to.
        ApiClient.getInstance().setAuthToken((String) null);
        ChatAccountManager.getInstance().setAccount(null);
        SessionManager.getInstance().clear();

        // Return back.
        setResult(RESULT_OK);
        // setResult comes before finish, so an activity that started this one for a result
        // receives RESULT_OK.
        finish();
    }

    /**
     * Show loading.
     */
    private void showLoading(final boolean loading) {
        // Cross-fade the `recyclerView` and `progressBar`.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // With loading true, the list is gone at once and its alpha animates to 0 unseen; with
        // loading false, it reappears at once and fades back to 1. Both views use the platform's
        // short animation duration.
        recyclerView.setVisibility(loading ? View.GONE : View.VISIBLE);
        recyclerView.animate().setDuration(shortAnimTime)
                .alpha(loading ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Applies the same visibility again when the animation ends, so the view finishes
                // in the state this call asked for.
                recyclerView.setVisibility(loading ? View.GONE : View.VISIBLE);
            }
        });

        // The progress bar mirrors the list: it is visible and fades to 1 while loading, and is
        // otherwise gone.
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        progressBar.animate().setDuration(shortAnimTime)
                .alpha(loading ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        });
    }
}
