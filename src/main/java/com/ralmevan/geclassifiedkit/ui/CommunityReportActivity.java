/*
 * Lets the user pick a reason for reporting a community topic or reply, then sends it through
 * ApiClient. ReportAdapter drives the list and shares the activity fields selectedReason,
 * otherSelected and customReason: a tap on a reason stores its position and redraws the list, and
 * choosing position 5 grows the list to show a free-text input. The submit menu action checks
 * those fields, hides the list behind a progress bar, and calls reportTopic or reportReply.
 * Success closes the screen; failure brings the list back and passes the error to the inherited
 * handleError.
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.listingkit.ui.viewholders.PlainTextInputHolder;
import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geappkit.widget.viewholders.GenericViewHolder;
import com.ralmevan.geappkit.ui.viewholders.ReasonViewHolder;

public class CommunityReportActivity extends ApiErrorActivity {

    /**
     * Both ids come from the launching intent and default to 0; submitReport treats only positive
     * values as set and checks the topic first.
     */
    private int topicId = 0;
    private  int replyId = 0;
    /**
     * Position of the tapped reason row; -1 means nothing is chosen yet, and 5 means the free-text
     * option.
     */
    private int selectedReason;
    /**
     * Equals selectedReason == 5 and decides getItemCount, so it is set in the same click handler
     * as selectedReason, before notifyDataSetChanged.
     */
    private boolean otherSelected;
    /**
     * Latest text from the custom reason input; it stays null until the input reports a change.
     */
    private String customReason;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;


    /**
     * Callers pass 0 for whichever target they are not reporting; for example, newIntent(ctx, 0,
     * 42) reports reply 42.
     */
    public static Intent newIntent(Context context, int topicId, int replyId) {
        Intent intent = new Intent(context, CommunityReportActivity.class);
        intent.putExtra("co.ralmevan.assistant.topic_id", topicId);
        intent.putExtra("co.ralmevan.assistant.reply_id", replyId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_report);

        topicId = getIntent().getIntExtra("co.ralmevan.assistant.topic_id", 0);
        replyId = getIntent().getIntExtra("co.ralmevan.assistant.reply_id", 0);

        // Starting at -1 makes submitReport refuse until a reason row is tapped.
        selectedReason = -1;

        androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        progressBar = findViewById(R.id.community_report_progress_bar);
        recyclerView = findViewById(R.id.community_report_recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecyclerViewHelper.setup(this, recyclerView);

        setupAdapter();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.community_report, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_submit_report) {
            submitReport();
            return true;
        }

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupAdapter() {
        ReportAdapter adapter = new ReportAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void  submitReport() {
        // Two checks come before any network work: a reason must be picked, and the "other" reason
        // needs non-empty typed text.
        if (selectedReason == -1) {
            showMessage(getString(R.string.report_reason_required));
            return;
        }

        String reportReason = null;
        // Position 5 sends the user's own text instead of the "other" label. Positions 0 to 4 send
        // the label string that getReasonText resolves for them.
        if (selectedReason == 5) {
            if (!TextUtils.isEmpty(customReason)) {
                reportReason = customReason;
            } else {
                showMessage(getString(R.string.report_custom_reason_required));
                return;
            }
        } else {
            reportReason = getReasonText(selectedReason);
        }

        hideKeyboard();
        showLoading(true);

        // A positive topicId wins even when replyId is also positive. Both calls handle success
        // and error the same way.
        if (topicId > 0) {
            ApiClient.getInstance().reportTopic(topicId, reportReason, new ApiCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    // On success the activity closes, so the progress bar shown before the call is
                    // left as it is.
                    finish();
                }

                @Override
                public void onError(ApiError error) {
                    // On error the list comes back, so the user can change the reason and submit
                    // again.
                    showLoading(false);
                    handleError(error);
                }
            });
        } else if (replyId > 0) {
            ApiClient.getInstance().reportReply(replyId, reportReason, new ApiCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    finish();
                }

                @Override
                public void onError(ApiError error) {
                    showLoading(false);
                    handleError(error);
                }
            });
        }
    }

    /**
     * Maps a reason row position to its string resource. onBindViewHolder uses it for the row
     * labels and submitReport uses it for positions 0 to 4. Any other value returns null.
     */
    private String getReasonText(int reason) {
        String text = null;

        switch (reason) {
            case 0:
                text = getString(R.string.report_reason_0);
                break;
            case 1:
                text = getString(R.string.report_reason_1);
                break;
            case 2:
                text = getString(R.string.report_reason_2);
                break;
            case 3:
                text = getString(R.string.report_reason_3);
                break;
            case 4:
                text = getString(R.string.report_reason_4);
                break;
            case 5:
                text = getString(R.string.report_reason_other);
                break;
            default:
                break;
        }

        return text;
    }

    /**
     * Cross-fades the list and the progress bar over the platform's short animation time.
     * Visibility is set before each fade starts and again in onAnimationEnd, and alpha goes to 0
     * or 1, so a later call can fade either view back in.
     */
    private void showLoading(final boolean loading) {
        int shortTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        recyclerView.setVisibility(loading ? View.GONE : View.VISIBLE);
        recyclerView.animate().setDuration(shortTime).alpha(
                loading ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                recyclerView.setVisibility(loading ? View.GONE : View.VISIBLE);
            }
        });

        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        progressBar.animate().setDuration(shortTime).alpha(
                loading ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        });
    }


    /**
     * Rows come only from positions and the activity fields; the adapter keeps no list of its own.
     */
    private class ReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(CommunityReportActivity.this);

            if (viewType == 0) {
                return new ReasonViewHolder(inflater, parent);
            } else if (viewType == 1) {
                return new PlainTextInputHolder(inflater, parent);
            } else {
                return new GenericViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final int viewType = getItemViewType(position);
            if (viewType == 0) {
                final ReasonViewHolder viewHolder = (ReasonViewHolder) holder;
                final String text = getReasonText(position);
                // The checked state comes only from selectedReason, so rebinding after
                // notifyDataSetChanged moves the check mark to the tapped row.
                if (position == selectedReason) {
                    viewHolder.bind(text, true);
                } else {
                    viewHolder.bind(text, false);
                }

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Storing the position and refreshing the whole list also changes
                        // getItemCount: tapping row 5 raises it from 6 to 8, and tapping rows 0 to
                        // 4 drops it back to 6 and hides the input, while customReason keeps any
                        // text already typed.
                        selectedReason = position;
                        if (position == 5) {
                            otherSelected = true;
                        } else {
                            otherSelected = false;
                        }
                        notifyDataSetChanged();
                    }
                });
            } else if (viewType == 1) {
                PlainTextInputHolder inputHolder = (PlainTextInputHolder) holder;
                inputHolder.getInput().setHint(R.string.report_custom_reason_hint);

                // Each bind installs a listener that writes straight into customReason, which
                // submitReport reads when position 5 is selected.
                inputHolder.setListener(new PlainTextInputHolder.ValueListener() {
                    @Override
                    public void onValueChanged(String s) {
                        customReason = s;
                    }
                });
            }
        }

        // The custom reason rows are only shown when the last reason is selected.
        @Override
        public int getItemCount() {
            // With 8 rows, position 6 falls through getItemViewType to type 2, a GenericViewHolder
            // that onBindViewHolder leaves unbound, and position 7 is the text input.
            if (otherSelected) {
                return 8;
            } else {
                return 6;
            }
        }

        // Rows 0 to 5 are the reasons, row 7 is the custom reason input.
        @Override
        public int getItemViewType(int position) {
            if (position >= 0 && position <= 5) {
                return 0;
            } else if (position == 7) {
                return 1;
            }
            return 2;
        }
    }
}
