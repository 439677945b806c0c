/*
 * Shows a fixed settings list: notification settings, contact by email, the website, a logout
 * button and the app version. Each row's kind and action are chosen from its position alone, so
 * the positions in getItemViewType and onBindViewHolder must stay in step. Logout asks for
 * confirmation, calls the server, then clears local session state whether or not that call
 * succeeded. During the call setLoading swaps the list for a progress bar, and afterwards the
 * activity finishes and opens AccountActivity.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geappkit.ui.viewholder.ActionViewHolder;
import com.ralmevan.geappkit.widget.viewholders.GenericViewHolder;
import com.ralmevan.geappkit.ui.viewholder.HeaderViewHolder;
import com.ralmevan.geappkit.ui.viewholder.TextViewHolder;
import com.ralmevan.geappkit.webchatkit.api.ImageApiClient;
import com.ralmevan.geappkit.webchatkit.center.AuthenticateCenter;
import com.ralmevan.geappkit.webchatkit.controller.ChatController;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.session.AccountManager;

public class SettingActivity extends ApiErrorActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, SettingActivity.class);
    }

    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        progressBar = (ProgressBar) findViewById(R.id.setting_progress_bar);
        recyclerView = (RecyclerView) findViewById(R.id.setting_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecyclerViewHelper.setup(this, recyclerView);

        setupAdapter();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupAdapter() {
        SettingsAdapter adapter = new SettingsAdapter();
        recyclerView.setAdapter(adapter);
    }

    private class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            // Seven rows: 0 notification settings, 1 spacer, 2 contact us, 3 website, 4 spacer, 5
            // logout, 6 version text.
            return 7;
        }

        // Rows 0, 2 and 3 are actions, 5 is logout, 6 is the version, the rest are spacers.
        @Override
        public int getItemViewType(int position) {
            int type = 0;
            if (position == 0 ||
                    position == 2 ||
                    position == 3) {
                type = 1;

            } else if (position == 5) {
                type = 0;

            } else if (position == 6) {
                type = 2;

            } else {
                // Positions 1 and 4 fall through to type 3, the spacer rows.
                type = 3;
            }
            return type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(SettingActivity.this);
            if (viewType == 0) {
                return new HeaderViewHolder(inflater, parent);

            } else if (viewType == 1) {
                return new ActionViewHolder(inflater, parent);

            } else if (viewType == 2) {
                return new TextViewHolder(inflater, parent);

            } else {
                // Spacer rows are never bound, as onBindViewHolder has no branch for type 3.
                return new GenericViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            if (type == 0) {
                HeaderViewHolder vh = (HeaderViewHolder) holder;
                vh.getTextView().setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                vh.bind(getString(R.string.logout));
                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logout runs only from the dialog's positive button; the negative button
                        // does nothing beyond closing the dialog.
                        new AlertDialog.Builder(SettingActivity.this)
                                .setTitle(R.string.logout)
                                .setMessage(R.string.logout_message)
                                .setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        logout();
                                    }
                                })
                                .setNegativeButton(R.string.logout_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    }
                });

            } else if (type == 1) {
                ActionViewHolder vh = (ActionViewHolder) holder;
                if (position == 0) {
                    vh.bind(getString(R.string.notification_settings));
                    vh.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = NotificationSettingActivity.createIntent(SettingActivity.this);
                            startActivity(intent);
                        }
                    });

                } else if (position == 2) {
                    vh.bind(getString(R.string.contact_us));
                    vh.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ACTION_SENDTO with a mailto: URI limits the choice of apps to email
                            // clients; the recipient goes in EXTRA_EMAIL, not the URI.
                            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                                    getString(R.string.contact_email)
                            });
                            // For app name Foo and version name N the subject reads "[Foo vN]".
                            intent.putExtra(Intent.EXTRA_SUBJECT, String.format("[%s v%s]",
                                    getString(R.string.app_name), AppContextHolder.getInstance().getVersionName()));
                            try {
                                startActivity(intent);

                            } catch (ActivityNotFoundException e) {
                                // With no app able to handle the mailto intent, startActivity
                                // throws and a toast is shown instead.
                                Toast.makeText(SettingActivity.this, R.string.no_email_client, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                } else if (position == 3) {
                    vh.bind(getString(R.string.website));
                    vh.itemView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // buildUpon().build() yields a Uri equal to the parsed one.
                            Uri webpage = Uri.parse(getString(R.string.website_url))
                                    .buildUpon().build();
                            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                            startActivity(intent);
                        }
                    });
                }

            } else if (type == 2) {
                TextViewHolder vh = (TextViewHolder) holder;
                vh.getTextView().setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                // Bound on each bind, reading the version name from AppContextHolder at that
                // moment.
                vh.bind(String.format("VERSION %s", AppContextHolder.getInstance().getVersionName()));
            }
        }
    }

    private void logout() {
        // Hides the list behind the progress bar so no row can be tapped while the logout request
        // is in flight.
        setLoading(true);

        ApiClient.getInstance().logout(new ApiCallback<String>() {
            @Override
            public void onSuccess(String s) {
                setLoading(false);
                clearSessionAndExit();
            }

            @Override
            public void onError(ApiError error) {
                // Same as the success path: local session data is cleared even when the server
                // call fails.
                setLoading(false);
                clearSessionAndExit();
            }
        });
    }

    /**
     * Tears down session state in the shared singletons: authentication, chat data, the API client
     * rebuilt with null, the image client's token set to null, then AccountManager.
     */
    private void clearSessionAndExit() {
        AuthenticateCenter.getInstance().logout();
        ChatController.getInstance().clearAll();
        ApiClient.getInstance().rebuildClient(null);
        ImageApiClient.getInstance().setToken(null);

        AccountManager.getInstance().logout();
        // Result is set before finish so the caller receives RESULT_OK.
        setResult(RESULT_OK);
        finish();

        // The next screen is started after finish, using the context held by AppContextHolder
        // rather than this activity.
        startActivity(AccountActivity.createIntent(AppContextHolder.getInstance().getContext()));
    }

    /**
     * Swaps the list and the progress bar: visibility is set at once, alpha is animated to 0 or 1
     * over the system short animation time, and the end listener sets the final visibility again.
     */
    private void setLoading(final boolean loading) {
        // Animate
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        recyclerView.setVisibility(loading ? View.GONE : View.VISIBLE);
        // ViewPropertyAnimator keeps one listener per view, so each call replaces the previous end
        // listener and the latest loading state wins.
        recyclerView.animate().setDuration(shortAnimTime).alpha(loading ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                recyclerView.setVisibility(loading ? View.GONE : View.VISIBLE);
            }
        });
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        progressBar.animate().setDuration(shortAnimTime).alpha(loading ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        });
    }
}
