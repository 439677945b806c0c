/*
 * Lets the user report another user by choosing one of two reasons in a list, writing their own
 * text when the second reason is chosen, and sending the report from the action bar's report item.
 * The adapter draws its rows from the activity's selectedReason and customReasonSelected fields,
 * and row clicks write those fields back and redraw the list, which grows from two rows to four
 * when the second reason is picked. submitReport checks the selection, turns it into reason text,
 * swaps the list for a progress bar with setLoading and closes the screen once the API call
 * succeeds; on failure the list comes back and the parent class handles the error.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.listingkit.ui.viewholders.PlainTextInputHolder;
import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geappkit.widget.viewholders.GenericViewHolder;
import com.ralmevan.geappkit.ui.viewholders.ReasonViewHolder;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;

public class ReportUserActivity extends ApiErrorActivity {

    /**
     * Intent extra key that createIntent writes the reported user's id under and onCreate reads
     * back.
     */
    private static final String EXTRA_USER_ID = "co.ralmevan.assistant.user_id";

    /**
     * Id of the user being reported, passed to the report API call; 0 when the intent carries no
     * id.
     */
    private int userId;
    // -1 while nothing is picked; reason 1 takes a custom text
    private int selectedReason;

    /**
     * True only while reason 1 is selected; getItemCount reads it to choose between two and four
     * rows.
     */
    private boolean customReasonSelected;
    /**
     * Text from the custom reason input, copied on every change; it stays null until the user
     * types, and submitReport rejects it while empty.
     */
    private String customReason;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    /**
     * Builds the intent that opens this screen for the given user id.
     */
    public static Intent createIntent(Context context, int userId) {
        Intent intent = new Intent(context, ReportUserActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);

        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_report_user);
        // Default 0 is used when the intent was not built by createIntent.
        userId = getIntent().getIntExtra(EXTRA_USER_ID, 0);
        // Nothing is selected at start, so the list shows just the two reason rows.
        selectedReason = -1;

        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        progressBar = (ProgressBar)findViewById(R.id.report_user_progress_bar);
        recyclerView = (RecyclerView) findViewById(R.id.report_user_recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewHelper.setup(this, recyclerView);

        this.setupRecyclerView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu_report_user, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_report) {
            // All checks happen inside submitReport, so tapping report with no selection only
            // shows a message.
            this.submitReport();
            return true;
        } else if(id == android.R.id.home) {
            // The up button closes the screen rather than navigating to a parent activity.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupRecyclerView() {
        ReportAdapter adapter = new ReportAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Turns the selection into the text sent to the API: selectedReason 0 sends the preset reason
     * string, 1 sends customReason, and -1 stops with a message before any request.
     */
    private void submitReport() {
        if(selectedReason == -1) {
            showMessage(this.getString(R.string.report_user_reason_required));
            return;
        }

        String reason = null;
        if(selectedReason == 1) {
            // isEmpty covers both null (never typed) and an empty string (typed, then cleared).
            if(TextUtils.isEmpty(customReason)) {
                showMessage(this.getString(R.string.report_user_custom_reason_required));
                return;
            }

            reason = customReason;
        } else {
            // Only index 0 reaches here, since -1 and 1 are handled above, so this yields the
            // preset reason string.
            reason = this.getReasonText(selectedReason);
        }

        // The keyboard may still be open from the custom reason input, so it is hidden before the
        // list is swapped for the progress bar.
        hideKeyboard();
        this.setLoading(true);

        ApiClient.getInstance().reportUser(this.userId, reason, new ApiCallback<String>() {
            @Override
            public void onSuccess(String s) {
                // The screen closes on success, so the loading state is not reset here.
                finish();
            }

            @Override
            public void onError(ApiError error) {
                // Brings the list back so the user can change the reason and send again.
                setLoading(false);
                handleError(error);
            }
        });
    }

    /**
     * Maps a reason index to its display text and also labels the adapter's reason rows; any index
     * other than 0 or 1 returns null.
     */
    private String getReasonText(int reasonIndex) {
        if (reasonIndex == 0) {
            return this.getString(R.string.report_user_reason_preset);
        } else if (reasonIndex == 1) {
            return this.getString(R.string.report_user_reason_other);
        }

        return null;
    }

    /**
     * Cross-fades between the list and the progress bar over the system short animation time: true
     * hides the list and shows the bar, false does the opposite.
     */
    private void setLoading(final boolean loading) {
        int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set at once and again in onAnimationEnd, so each view ends in the matching
        // state after its alpha fade to 0 or 1.
        recyclerView.setVisibility(loading ? View.GONE : View.VISIBLE);
        recyclerView.animate().setDuration(duration).alpha(loading ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                recyclerView.setVisibility(loading ? View.GONE : View.VISIBLE);
            }
        });

        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        progressBar.animate().setDuration(duration).alpha(loading ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        });
    }


    /**
     * Builds rows from the activity's fields: positions 0 and 1 are reason rows, and once reason 1
     * is chosen, position 2 is a generic row with nothing bound and position 3 is the custom text
     * input.
     */
    private class ReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(ReportUserActivity.this);
            // viewType comes from getItemViewType: 0 is a reason row, 1 the text input, and
            // anything else the generic holder.
            if(viewType == 0) {
                return new ReasonViewHolder(inflater, parent);
            } else if (viewType == 1) {
                return new PlainTextInputHolder(inflater, parent);
            }

            return new GenericViewHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            int type = this.getItemViewType(position);
            if(type == 0) {
                ReasonViewHolder reasonHolder = (ReasonViewHolder)holder;
                // The row position doubles as the reason index, so row 0 shows the preset text and
                // row 1 the other text.
                String reason = getReasonText(position);

                // Only the row whose position equals selectedReason is bound as selected; while it
                // is -1, neither row is.
                if(position == selectedReason) {
                    reasonHolder.bind(reason, true);
                } else {
                    reasonHolder.bind(reason, false);
                }

                reasonHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The clicked position becomes the reason index; only rows 0 and 1 get
                        // this listener, so selectedReason stays within -1, 0 and 1.
                        selectedReason = position;

                        if(position == 1) {
                            customReasonSelected = true;
                        } else {
                            customReasonSelected = false;
                        }

                        // A full refresh both moves the selected mark and changes the item count,
                        // adding or removing rows 2 and 3.
                        notifyDataSetChanged();
                    }
                });
            } else if (type == 1) {
                PlainTextInputHolder plainTextInputHolder = (PlainTextInputHolder)holder;

                // The listener is set on each bind and copies every change straight into
                // customReason for submitReport.
                plainTextInputHolder.getInput().setHint(R.string.report_user_custom_reason_hint);
                plainTextInputHolder.setListener(new PlainTextInputHolder.ValueListener() {
                    @Override
                    public void onValueChanged(String value) {
                        customReason = value;
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // the custom reason input is only shown once reason 1 is picked
            if(customReasonSelected) {
                return 4;
            }

            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Example with four rows: positions 0 and 1 give 0, position 2 gives 2, and position 3
            // gives 1.
            if(position >= 0 && position <= 1) {
                return 0;
            } else if(position == 3) {
                return 1;
            }

            return 2;
        }
    }
}
