/*
 * Presents a two-choice report form for one user and sends the chosen reason to the server. The
 * user id comes from the launching intent. Taps in the adapter record the chosen position in
 * reasonIndex and showReasonInput. The description row writes what the user types into reasonText.
 * submitReport reads these three fields, checks them, and calls ApiClient.reportUser. While the
 * request runs, showProgress swaps the list for a spinner; the activity finishes on success and
 * restores the list on error.
 */
package co.ralmevan.assistant.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import co.ralmevan.assistant.R;
import co.ralmevan.assistant.api.ApiClient;
import co.ralmevan.assistant.ui.util.RecyclerViewStyler;
import co.ralmevan.assistant.ui.view.DescriptionViewHolder;
import co.ralmevan.assistant.ui.view.PlaceholderViewHolder;
import co.ralmevan.assistant.ui.view.ReasonHolder;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.ResultCallback;

public class ReportUserActivity extends BaseActivity {

    /**
     * Read from the intent extra in onCreate and defaults to 0 when the extra is missing; it is
     * sent unchanged with the report.
     */
    private int userId;
    /**
     * The extra key here must match the one read in onCreate, or userId silently becomes 0.
     */
    public static Intent createIntent(Context context, int userId) {
        Intent intent = new Intent(context, ReportUserActivity.class);
        intent.putExtra("co.ralmevan.assistant.user_id", userId);
        return intent;
    }

    /**
     * -1 means no reason is chosen yet; otherwise it holds the adapter position tapped, 0 or 1,
     * which also decides the checked row when binding.
     */
    private int reasonIndex;
    /**
     * True only after position 1 is tapped; it switches getItemCount from 2 to 4 so the
     * placeholder and description rows appear.
     */
    private boolean showReasonInput;
    /**
     * Holds the latest text from the description row; submitReport uses it only when reasonIndex
     * is 1, and it keeps its value if the user switches back to position 0.
     */
    private String reasonText;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_user);
        userId = getIntent().getIntExtra("co.ralmevan.assistant.user_id", 0);

        // Starting at -1 makes a submit with no choice show the choose-reason error instead of
        // sending anything.
        this.reasonIndex = -1;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        this.progressBar = (ProgressBar) this.findViewById(R.id.report_progress_bar);

        this.recyclerView = (RecyclerView) this.findViewById(R.id.report_user_recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        RecyclerViewStyler.style(this, this.recyclerView);
        setupRecyclerView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_report_user, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId == R.id.menu_item_submit) {
            submitReport();

            return true;
        }
        if (menuItemId == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupRecyclerView() {
        RecyclerView.Adapter adapter = new ReportAdapter();
        this.recyclerView.setAdapter(adapter);
    }

    private void submitReport() {
        String reason;

        // Checks run in order: no choice, then empty custom text; each one shows an error and
        // returns before any request is made.
        if (this.reasonIndex == -1) {
            showError(getString(R.string.report_classified_error_choose_reason));
            return;
        }

        // For position 1 the typed text replaces the label as the reason; null or empty text is
        // rejected by TextUtils.isEmpty.
        if (this.reasonIndex == 1) {  // Other
            if (TextUtils.isEmpty(this.reasonText)) {
                showError(getString(R.string.report_classified_error_empty_reason));
                return;
            }
            reason = this.reasonText;
        } else {
            // For position 0 the reason sent is the same label string the adapter shows for that
            // row.
            reason = getReasonText(this.reasonIndex);
        }

        // The keyboard is hidden and the spinner shown before the call. On error the form comes
        // back with reasonIndex and reasonText kept, so the user can resubmit.
        hideKeyboard();
        showProgress(true);
        ApiClient.getInstance().reportUser(this.userId, reason, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                ReportUserActivity.this.finish();
            }

            @Override
            public void onError(ApiError error) {
                showProgress(false);
                ReportUserActivity.this.showError(error);
            }
        });
    }

    /**
     * Maps 0 and 1 to their string resources and returns null for any other index. The adapter
     * uses it for row labels, so the label shown and the text sent always match.
     */
    private String getReasonText(int index) {
        String[] reasons = {
            getString(R.string.report_classified_spam),
            getString(R.string.report_classified_others)
        };
        String reason = null;

        Integer i = Integer.valueOf(index);

        switch (i) {
            case 0:
                reason = reasons[0];
                break;
            case 1:
                reason = reasons[1];
                break;
        }

        return reason;
    }

    /**
     * Visibility is set both before the fade and again in onAnimationEnd, so the final state holds
     * even if the animation is cut short. For example, show=true hides the list at once and fades
     * it to 0, while the bar becomes visible and fades to 1.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
        recyclerView.animate()
                .setDuration(shortAnimTime)
                .alpha(show ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });

        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        progressBar.animate()
                .setDuration(shortAnimTime)
                .alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /**
     * Rows are 0 and 1 for the two reasons. When showReasonInput is set, row 2 is an empty
     * placeholder and row 3 is the description input.
     */
    private class ReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int REASON = 0;
        private static final int DESCRIPTION = 1;
        private static final int PLACEHOLDER = 2;

        @Override
        public int getItemCount() {
            if (ReportUserActivity.this.showReasonInput) {
                return 4;
            }

            return 2;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(ReportUserActivity.this);
            RecyclerView.ViewHolder viewHolder;

            if (viewType == REASON) {
                viewHolder = new ReasonHolder(inflater, parent);
            } else if (viewType == DESCRIPTION) {
                viewHolder = new DescriptionViewHolder(inflater, parent);
            } else {
                viewHolder = new PlaceholderViewHolder(inflater, parent);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final int viewType = this.getItemViewType(position);

            if (viewType == REASON) {
                ReasonHolder reasonHolder = (ReasonHolder) holder;
                String reason = ReportUserActivity.this.getReasonText(position);
                // Only the row whose position equals reasonIndex is bound as selected; because
                // every tap calls notifyDataSetChanged, the previous selection is rebound
                // unselected.
                if (position == ReportUserActivity.this.reasonIndex) {
                    reasonHolder.bind(reason, true);
                } else {
                    reasonHolder.bind(reason, false);
                }
                reasonHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Storing the position and then notifying rebuilds both the item count and
                        // the checked marks. Tapping 1 grows the list to four rows; tapping 0
                        // shrinks it back to two.
                        reasonIndex = position;

                        if (position == 1) {  // Other
                            showReasonInput = true;
                        } else {
                            showReasonInput = false;
                        }

                        ReportAdapter.this.notifyDataSetChanged();
                    }
                });
            } else if (viewType == DESCRIPTION) {
                DescriptionViewHolder descriptionHolder = (DescriptionViewHolder) holder;
                descriptionHolder.getTextView().setHint(R.string.report_reason_of_report);

                // A new listener is set on each bind, so reasonText follows whichever description
                // view is currently bound.
                descriptionHolder.setOnDescriptionChangedListener(new DescriptionViewHolder.OnDescriptionChangedListener() {
                    @Override
                    public void onDescriptionChanged(String text) {
                        ReportUserActivity.this.reasonText = text;
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            int viewType;

            // Positions 0–1 are reasons and 3 is the description; position 2, the only other one
            // reached when the count is 4, is a placeholder.
            if (position >= 0 && position <= 1) {   // Pick a reason
                viewType = REASON;
            } else if (position == 3) {  // Show reason input view
                viewType = DESCRIPTION;
            } else {
                viewType = PLACEHOLDER;
            }

            return viewType;
        }
    }
}
