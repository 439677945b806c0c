/*
 * Lets the user report a classified, whose id arrives as an intent extra, by picking one of six
 * reasons from a list. Choosing the last reason grows the list by a spacer and a free-text row,
 * whose text is kept in description. The submit menu item runs submitReport, which sends either
 * the chosen reason's display string or that description to the report API, and finishes on
 * success. selectedReason, needsDescription and description are shared between ReasonAdapter and
 * submitReport.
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
import com.ralmevan.geappkit.ui.viewholders.ReasonViewHolder;
import com.ralmevan.geappkit.widget.viewholders.GenericViewHolder;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;

public class ReportClassifiedActivity extends ApiErrorActivity {
	private RecyclerView recyclerView;
	private ProgressBar progressBar;

	/**
	 * Defaults to 0 when the extra is missing.
	 */
	private int classifiedId;
	/**
	 * Position of the chosen reason row, or -1 while nothing is chosen.
	 */
	private int selectedReason;
	/**
	 * True only while reason 5 is selected; it decides whether the description rows are shown.
	 */
	private boolean needsDescription;
	private String description;

	public static Intent newIntent(Context packageContext, int classifiedId) {
		Intent intent = new Intent(packageContext, ReportClassifiedActivity.class);
		intent.putExtra("co.ralmevan.assistant.classified_id", classifiedId);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_classified);

		classifiedId = getIntent().getIntExtra("co.ralmevan.assistant.classified_id", 0);
		// -1 marks that no reason is chosen, so submitReport refuses to send until one is tapped.
		selectedReason = -1;

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		progressBar = (ProgressBar) findViewById(R.id.report_progress_bar);

		recyclerView = (RecyclerView) findViewById(R.id.report_classified_recycler_view);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		RecyclerViewHelper.setup(this, recyclerView);
		setupRecyclerView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_report_classified, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_item_submit) {
			submitReport();
			return true;
		} else if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private class ReasonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override
		public int getItemCount() {
			// The 8-row form adds a spacer at 6 and the description input at 7 after the six
			// reasons at 0-5.
			if (needsDescription) {
				return 8;
			}

			return 6;
		}

		// Positions 0-5 are reasons, 7 is the free-text description, others are spacers
		@Override
		public int getItemViewType(int position) {
			if (position >= 0 && position <= 5) {
				return 0;
			} else if (position == 7) {
				return 1;
			} else {
				return 2;
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater layoutInflater = LayoutInflater.from(ReportClassifiedActivity.this);
			if (viewType == 0) {
				return new ReasonViewHolder(layoutInflater, parent);
			} else if (viewType == 1) {
				return new PlainTextInputHolder(layoutInflater, parent);
			} else {
				return new GenericViewHolder(layoutInflater, parent);
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			int viewType = getItemViewType(position);
			if (viewType == 0) {
				ReasonViewHolder reasonHolder = (ReasonViewHolder) holder;
				String text = getReasonText(position);
				if (position == selectedReason) {
					reasonHolder.bind(text, true);
				} else {
					reasonHolder.bind(text, false);
				}

				reasonHolder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The captured position doubles as the reason index, since reason rows
						// always sit at positions 0-5.
						selectedReason = position;
						if (position == 5) {
							needsDescription = true;
						} else {
							needsDescription = false;
						}

						// Rebinding every row moves the check mark and adds or drops rows 6 and 7;
						// e.g. tapping 5 raises the count from 6 to 8, and tapping 2 afterwards
						// drops it back to 6.
						ReasonAdapter.this.notifyDataSetChanged();
					}
				});
			} else if (viewType == 1) {
				PlainTextInputHolder descriptionHolder = (PlainTextInputHolder) holder;
				descriptionHolder.getInput().setHint(R.string.report_reason_of_report);
				descriptionHolder.setListener(new PlainTextInputHolder.ValueListener() {
					@Override
					public void onValueChanged(String text) {
						// The text is kept if another reason is chosen later, but submitReport
						// reads it only while reason 5 is selected.
						description = text;
					}
				});
			}
		}
	}

	private void setupRecyclerView() {
		recyclerView.setAdapter(new ReasonAdapter());
	}

	private void submitReport() {
		if (selectedReason == -1) {
			showMessage(getString(R.string.report_classified_error_choose_reason));
			return;
		}

		String reason;
		if (selectedReason == 5) {
			if (TextUtils.isEmpty(description)) {
				showMessage(getString(R.string.report_classified_error_empty_reason));
				return;
			}

			reason = description;
		} else {
			// The localized label itself is sent as the reason, so the text sent depends on the
			// device language.
			reason = getReasonText(selectedReason);
		}

		hideKeyboard();
		showProgress(true);

		ApiClient.getInstance().reportClassified(classifiedId, reason, new ApiCallback<String>() {
			@Override
			public void onSuccess(String s) {
				finish();
			}

			@Override
			public void onError(ApiError error) {
				showProgress(false);
				// The list is shown again before the error is handled, so the user can change the
				// choice and submit again.
				handleError(error);
			}
		});
	}

	/**
	 * Maps reason positions 0-5 to their string resources; any other position returns null.
	 */
	private String getReasonText(int position) {
		String text = null;
		switch (position) {
			case 0:
				text = getString(R.string.report_classified_illegal);
				break;
			case 1:
				text = getString(R.string.report_classified_counterfeit);
				break;
			case 2:
				text = getString(R.string.report_classified_wrong_category);
				break;
			case 3:
				text = getString(R.string.report_classified_spam);
				break;
			case 4:
				text = getString(R.string.report_classified_repeated);
				break;
			case 5:
				text = getString(R.string.report_classified_others);
				break;
		}

		return text;
	}

	/**
	 * Hides the reason list behind the progress bar while the report request runs, fading both
	 * views over the platform's short animation time.
	 */
	private void showProgress(final boolean show) {
		int shortAnimTime = getResources().getInteger(
				android.R.integer.config_shortAnimTime);

		recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
		recyclerView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
					}
				});

		progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
		progressBar.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						progressBar.setVisibility(show ? View.VISIBLE
								: View.GONE);
					}
				});
	}
}
