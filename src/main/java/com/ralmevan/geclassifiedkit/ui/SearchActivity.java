/*
 * Runs the search screen: a text field in the action bar either shows a home list of the
 * user-search entry, search history and a clear-history row, or, once it holds text, a list of
 * server suggestions grouped under headers. Each text change calls updateSuggestions, which swaps
 * which of the two lists is visible and asks ApiClient for suggestions, dropping replies whose
 * query no longer matches the field. Picking a query or an attribute option then takes one of two
 * routes, chosen by whether a category came in the launching intent. Without one, it opens
 * SearchResultActivity; with one, it puts the choice in the activity result and finishes. The
 * suggestion rows live in suggestionItems and suggestions, which the fetch callback writes and
 * SearchSuggestionAdapter reads, while the home list is rebuilt from SearchHistoryManager whenever
 * the history broadcast arrives.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.appkit.broadcast.BroadcastHub;
import com.ralmevan.geappkit.listingkit.model.Attribute;
import com.ralmevan.geappkit.listingkit.model.AttributeGroup;
import com.ralmevan.geappkit.listingkit.model.ListingForm;
import com.ralmevan.geappkit.listingkit.model.Option;
import com.ralmevan.geappkit.ui.viewholder.HeaderViewHolder;
import com.ralmevan.geappkit.widget.holder.SimpleDisclosureViewHolder;
import com.ralmevan.geappkit.widget.holder.SimpleTextViewHolder;
import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.model.Category;
import com.ralmevan.geclassifiedkit.model.SearchResult;
import com.ralmevan.geclassifiedkit.entity.SearchSuggestion;
import com.ralmevan.geclassifiedkit.entity.SearchSuggestionType;
import com.ralmevan.geclassifiedkit.session.SearchHistoryManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * A non-null category switches every selection from opening results here to returning them to the
 * caller through setResult.
 */
public class SearchActivity extends ApiErrorActivity {
	private EditText searchEditText;
	private RecyclerView homeRecycler;
	private RecyclerView suggestionRecycler;

	/**
	 * Last suggestion response that matched the field; its query is what highlightMatch looks for
	 * in each row title.
	 */
	private SearchResult suggestions;
	/**
	 * Flat row list for the suggestion adapter, rebuilt from scratch on each accepted response:
	 * per attribute a header then its options, then an optional suggestions header with query
	 * rows, then a blank footer header.
	 */
	private ArrayList<SearchSuggestion> suggestionItems = new ArrayList<>();

	/**
	 * Both come from the launching intent in onCreate; query only pre-fills the field, while
	 * category stays fixed for the activity's life.
	 */
	private String query;
	private Category category;

	/**
	 * Refreshes the home list when search history changes. The notify is posted with
	 * runOnUiThread, so the adapter is touched on the main thread whichever thread delivers the
	 * broadcast.
	 */
	private BroadcastReceiver historyReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			runOnUiThread(new Runnable() {
				@Override public void run() {
					homeRecycler.getAdapter().notifyDataSetChanged();
				}
			});
		}
	};

	public static Intent newIntent(Context context) {
		Intent intent = new Intent(context, SearchActivity.class);
		return intent;
	}

	/**
	 * The query extra is added only when non-empty, so an empty string arrives in onCreate as null
	 * and leaves the field blank. The category is always stored as Gson JSON.
	 */
	public static Intent newFilteredIntent(Context context, Category category, String query) {
		Intent intent = new Intent(context, SearchActivity.class);
		if (!TextUtils.isEmpty(query)) {
			intent.putExtra("co.ralmevan.assistant.query", query);
		}
		Gson gson = new Gson();
		intent.putExtra("co.ralmevan.assistant.category", gson.toJson(category, Category.class));
		return intent;
	}

	/**
	 * Reads the query that setSearchResult placed in the result intent; null when the search was
	 * done through an attribute option or with an empty query.
	 */
	public static String getQueryExtra(Intent intent) {
		return intent.getStringExtra("co.ralmevan.assistant.query");
	}

	/**
	 * Decodes the Gson JSON written by setSearchResult and returns null when that extra is absent,
	 * as it is after a plain query submission.
	 */
	public static Attribute getAttributeExtra(Intent intent) {
		Gson gson = new Gson();
		String attributeJson = intent.getStringExtra("co.ralmevan.assistant.attribute");
		if (attributeJson != null) {
			return gson.fromJson(attributeJson, Attribute.class);
		}
		return null;
	}

	public static Option getAttributeOptionExtra(Intent intent) {
		Gson gson = new Gson();
		String optionJson = intent.getStringExtra("co.ralmevan.assistant.attribute_option");
		if (optionJson != null) {
			return gson.fromJson(optionJson, Option.class);
		}
		return null;
	}

	/**
	 * Builds the result intent for the category mode and sets RESULT_OK; each extra is written
	 * only when present, so a caller sees either a query or an attribute with its option.
	 */
	private void setSearchResult(String query, Attribute attribute, Option attributeOption) {
		Intent intent = new Intent();
		Gson gson = new Gson();
		if (!TextUtils.isEmpty(query)) {
			intent.putExtra("co.ralmevan.assistant.query", query);
		}
		if (attribute != null) {
			intent.putExtra("co.ralmevan.assistant.attribute", gson.toJson(attribute, Attribute.class));
		}
		if (attributeOption != null) {
			intent.putExtra("co.ralmevan.assistant.attribute_option", gson.toJson(attributeOption, Option.class));
		}
		setResult(Activity.RESULT_OK, intent);
	}


	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search);

		// The category JSON is decoded only when present, so category stays null for intents from
		// newIntent, and that null drives the navigation mode throughout.
		query = getIntent().getStringExtra("co.ralmevan.assistant.query");
		String categoryJson = getIntent().getStringExtra("co.ralmevan.assistant.category");
		if (categoryJson != null) {
			category = new Gson().fromJson(categoryJson, Category.class);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setCustomView(R.layout.search_action_bar);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setDisplayHomeAsUpEnabled(true);
			// searchEditText stays null if there is no support action bar, and the listener setup
			// below is skipped in that case.
			searchEditText = (EditText)actionBar.getCustomView().findViewById(R.id.search_edit_text);
		}

		homeRecycler = (RecyclerView)findViewById(R.id.search_home_recycler_view);
		homeRecycler.setLayoutManager(new LinearLayoutManager(this));
		RecyclerViewHelper.setup(this, homeRecycler);

		suggestionRecycler = (RecyclerView)findViewById(R.id.search_suggestion_recycler_view);
		suggestionRecycler.setLayoutManager(new LinearLayoutManager(this));
		RecyclerViewHelper.setup(this, suggestionRecycler);

		// Adapters are attached before the text watcher is added and the initial text is set,
		// because the suggestion callback notifies suggestionRecycler's adapter.
		setupRecyclerViews();

		if (searchEditText != null) {
			searchEditText.addTextChangedListener(new TextWatcher() {
				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override public void afterTextChanged(Editable s) {
					// Every edit, including clearing the field, goes through updateSuggestions,
					// which also flips the visible list.
					updateSuggestions(s.toString());
				}
			});
			searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Only the keyboard's search action submits; returning submitQuery's result
					// leaves the action unconsumed when nothing was done, such as an empty query
					// with no category.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						String query = searchEditText.getText().toString().trim();
						return submitQuery(query);
					}
					return false;
				}
			});
			if (!TextUtils.isEmpty(query)) {
				// Called after the watcher is attached, so a pre-filled query at once hides the
				// home list and starts a suggestion fetch.
				searchEditText.setText(query);
			}
		}

		// Paired with the unregister in onDestroy, so the receiver lives exactly as long as the
		// activity.
		BroadcastHub.getInstance().registerReceiver(historyReceiver, new IntentFilter("kSearchHistoryManagerChangedNotification"));
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		BroadcastHub.getInstance().unregisterReceiver(historyReceiver);
	}

	@Override protected void onStart() {
		super.onStart();
	}

	@Override protected void onResume() {
		super.onResume();
		// Returns input focus to the search field each time the screen resumes.
		searchEditText.requestFocus();
	}

	@Override protected void onPause() {
		super.onPause();
	}

	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override protected void onStop() {
		super.onStop();
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Up only finishes; no result is set here, so a caller in category mode gets no
			// RESULT_OK.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setupRecyclerViews() {
		homeRecycler.setAdapter(new SearchHomeAdapter());
		suggestionRecycler.setAdapter(new SearchSuggestionAdapter());
	}

	/**
	 * Empty text shows the home list and sends no request. Any other text shows the suggestion
	 * list and fetches suggestions, and the earlier rows remain visible until a matching reply
	 * arrives.
	 */
	private void updateSuggestions(String query) {
		boolean isEmpty = TextUtils.isEmpty(query);
		if (isEmpty) {
			suggestionRecycler.setVisibility(View.GONE);
			homeRecycler.setVisibility(View.VISIBLE);
		} else {
			homeRecycler.setVisibility(View.GONE);
			suggestionRecycler.setVisibility(View.VISIBLE);

			// 0 is sent when no category was given; otherwise the suggestions are fetched with the
			// category's id.
			int categoryId = 0;
			if (category != null) {
				categoryId = category.getId();
			}
			ApiClient.getInstance().fetchSearchSuggestions(query, categoryId, new ApiCallback<SearchResult>() {
				@Override public void onSuccess(SearchResult result) {
					// Ignore responses for a query the user has already changed.
					if (!searchEditText.getText().toString().trim().contentEquals(result.getQuery()))
						return;

					// Saved so row binding can highlight against the query the rows were fetched
					// for, not against whatever the field holds now.
					suggestions = result;
					suggestionItems.clear();

					// For example, an attribute "Color" with options "Red" and "Blue" yields a
					// Color header and two option rows that keep both the attribute and option for
					// selectAttributeOption.
					for (Attribute attribute : result.getAttributes()) {
						SearchSuggestion suggestion = new SearchSuggestion();
						suggestion.setType(SearchSuggestionType.SearchSuggestionTypeHeader.getValue());
						suggestion.setTitle(attribute.getName());
						suggestionItems.add(suggestion);

						for (Option option : attribute.getOptions()) {
							suggestion = new SearchSuggestion();
							suggestion.setType(SearchSuggestionType.SearchSuggestionTypeAttributeOption.getValue());
							suggestion.setTitle(option.getName());
							suggestion.setAttribute(attribute);
							suggestion.setOption(option);
							suggestionItems.add(suggestion);
						}
					}

					// The suggestions header is added only when there is at least one suggested
					// query, so a reply with only attributes has no empty section.
					if (result.getSuggestions().size() > 0) {
						SearchSuggestion header = new SearchSuggestion();
						header.setType(SearchSuggestionType.SearchSuggestionTypeHeader.getValue());
						header.setTitle(getString(R.string.search_suggestions_title));
						suggestionItems.add(header);

						for (String q : result.getSuggestions()) {
							SearchSuggestion qSuggestion = new SearchSuggestion();
							qSuggestion.setType(SearchSuggestionType.SearchSuggestionTypeQuery.getValue());
							qSuggestion.setTitle(q);
							suggestionItems.add(qSuggestion);
						}
					}

					// A blank header is always appended last as a spacer, even when the reply has
					// no attributes or suggestions.
					SearchSuggestion footer = new SearchSuggestion();
					footer.setType(SearchSuggestionType.SearchSuggestionTypeHeader.getValue());
					footer.setTitle("");
					suggestionItems.add(footer);

					suggestionRecycler.getAdapter().notifyDataSetChanged();
				}

				@Override public void onError(ApiError error) {
				}
			});
		}
	}

	/**
	 * Non-empty queries are recorded in history before navigating, in both modes.
	 */
	private boolean submitQuery(String query) {
		if (!TextUtils.isEmpty(query)) {
			SearchHistoryManager.getInstance().addClassifiedSearch(query);
		}

		// Without a category an empty query does nothing and returns false. With a category even
		// an empty query finishes with RESULT_OK and no query extra.
		if (category == null) {
			if (!TextUtils.isEmpty(query)) {
				Intent intent = SearchResultActivity.newIntent(this, query);
				startActivity(intent);
				return true;
			}
			return false;
		} else {
			setSearchResult(query, null, null);
			finish();
			return true;
		}
	}

	/**
	 * In the no-category mode the chosen option is stored as the attribute's default, wrapped as
	 * the only attribute of one group with id 0, and sent as a one-group ListingForm to the
	 * results screen. This changes the Attribute object that the suggestion row still holds.
	 */
	private void selectAttributeOption(Attribute attribute, Option option) {
		if (category == null) {
			attribute.setDefaultOption(option);
			AttributeGroup attributeGroup = new AttributeGroup();
			attributeGroup.setId(0);
			List<Attribute> attributes = new ArrayList<>();
			attributes.add(attribute);
			attributeGroup.setAttributes(attributes);
			ListingForm attributeSet = new ListingForm();
			List<AttributeGroup> attributeGroups = new ArrayList<>();
			attributeGroups.add(attributeGroup);
			attributeSet.setAttributeGroups(attributeGroups);
			Intent intent = SearchResultActivity.newAttributeSetIntent(this, attributeSet);
			startActivity(intent);
		} else {
			setSearchResult(null, attribute, option);
			finish();
		}
	}

	/**
	 * On API P and newer the whole title is bold, and the matched part is switched back to the
	 * default typeface. On every version the match is coloured.
	 */
	private SpannableStringBuilder highlightMatch(String sourceStr, String subStr) {
		SpannableStringBuilder builder = new SpannableStringBuilder(sourceStr);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			builder.setSpan(new TypefaceSpan(Typeface.DEFAULT_BOLD), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// Matching ignores case and marks only the first occurrence; for "Red Bike" with "bike",
		// index is 4 and the span covers 4 to 8. With no match the text is left as is, bold on P
		// and newer.
		int index = sourceStr.toLowerCase().indexOf(subStr.toLowerCase());
		if (index >= 0) {
			builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.search_highlight)), index, index + subStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				builder.setSpan(new TypefaceSpan(Typeface.DEFAULT), index, index + subStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		return builder;
	}

	/**
	 * View types 1, 2 and 3 stand for query row, attribute-option row and header;
	 * onCreateViewHolder, onBindViewHolder and getItemViewType must agree on these numbers.
	 */
	private class SearchSuggestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(SearchActivity.this);
			if (viewType == 1) {
				return new SimpleTextViewHolder(inflater, parent);
			} else if (viewType == 2) {
				return new SimpleDisclosureViewHolder(inflater, parent);
			} else {
				return new HeaderViewHolder(inflater, parent);
			}
		}

		@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			int viewType = getItemViewType(position);
			if (viewType == 1) {
				SimpleTextViewHolder simpleHolder = (SimpleTextViewHolder)holder;
				final SearchSuggestion suggestion = suggestionItems.get(position);
				// Each bind replaces the click listener, so a recycled holder always acts on the
				// suggestion at its current position.
				simpleHolder.setText(highlightMatch(suggestion.getTitle(), suggestions.getQuery()));
				simpleHolder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						// A tapped suggestion is submitted as a query, so it is added to history
						// and follows the same category rules as typed text.
						submitQuery(suggestion.getTitle());
					}
				});
			} else if (viewType == 2) {
				SimpleDisclosureViewHolder simpleAttributeHolder = (SimpleDisclosureViewHolder)holder;
				final SearchSuggestion suggestion = suggestionItems.get(position);
				simpleAttributeHolder.setText(highlightMatch(suggestion.getTitle(), suggestions.getQuery()));
				simpleAttributeHolder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						selectAttributeOption(suggestion.getAttribute(), suggestion.getOption());
					}
				});
			} else {
				HeaderViewHolder headerHolder = (HeaderViewHolder)holder;
				SearchSuggestion suggestion = suggestionItems.get(position);
				headerHolder.bind(suggestion.getTitle());
			}
		}

		/**
		 * Any type that is neither query nor attribute option, including the blank footer, is
		 * rendered as a header.
		 */
		@Override public int getItemViewType(int position) {
			final SearchSuggestion suggestion = suggestionItems.get(position);
			if (suggestion.getType() == SearchSuggestionType.SearchSuggestionTypeQuery.getValue()) {
				return 1;
			} else if (suggestion.getType() == SearchSuggestionType.SearchSuggestionTypeAttributeOption.getValue()) {
				return 2;
			} else {
				return 3;
			}
		}

		@Override public int getItemCount() {
			return suggestionItems.size();
		}
	}

	// Rows: optional user-search entry, history header, history queries,
	// a blank header, the clear-history button and a trailing blank header.
	private class SearchHomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(SearchActivity.this);
			if (viewType == 0) {
				return new SimpleTextViewHolder(inflater, parent);
			} else if (viewType == 1) {
				return new SimpleDisclosureViewHolder(inflater, parent);
			} else {
				return new HeaderViewHolder(inflater, parent);
			}
		}

		/**
		 * Types here are 0 for history and clear rows, 1 for the user-search entry and 2 for
		 * headers, unlike the numbers the suggestion adapter uses.
		 */
		@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			int viewType = getItemViewType(position);
			if (viewType == 0) {
				SimpleTextViewHolder queryHolder = (SimpleTextViewHolder)holder;
				int historySize = SearchHistoryManager.getInstance().getClassifiedHistory().size();
				if (historySize > 0) {
					int offset = getLeadingOffset();

					// With no category and two history entries, offset is 1, so positions 2 and 3
					// map to history indexes 0 and 1, and position 5 is the clear-history row.
					if (position <= offset + historySize) {
						int index = position - offset - 1;
						bindQueryItem(queryHolder, index);
					} else if (position == offset + historySize + 2) {
						bindClearHistoryItem(queryHolder);
					}
				}
			} else if (viewType == 1) {
				SimpleDisclosureViewHolder categoryHolder = (SimpleDisclosureViewHolder)holder;
				categoryHolder.setText(getString(R.string.search_users));
				categoryHolder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						Intent intent = SearchUserActivity.createIntent(SearchActivity.this);
						startActivity(intent);
					}
				});
			} else if (viewType == 2) {
				HeaderViewHolder headerHolder = (HeaderViewHolder)holder;
				// Only the header at the leading offset has a title, and only when there is
				// history; the other headers are blank spacers.
				if (position == getLeadingOffset() && SearchHistoryManager.getInstance().getClassifiedHistory().size() > 0) {
					headerHolder.bind(getString(R.string.search_history));
				} else {
					headerHolder.bind(null);
				}
			}
		}

		/**
		 * The user-search entry is only offered when no category is set, and it always sits at
		 * position 0. With no history, every other row is a blank header.
		 */
		@Override public int getItemViewType(int position) {
			if (category == null && position == 0) {
				return 1;
			}
			int historySize = SearchHistoryManager.getInstance().getClassifiedHistory().size();
			if (historySize > 0) {
				int offset = getLeadingOffset();
				if (position == offset) {
					return 2;
				} if (position <= offset + historySize) {
					return 0;
				} else if (position == offset + historySize + 2) {
					return 0;
				} else {
					return 2;
				}
			} else {
				return 2;
			}
		}

		/**
		 * Totals the offset, then the history header, entries, spacer and clear row when history
		 * exists, then the trailing header. For no category and two entries that is 1 + 3 + 2 + 1
		 * = 7; with a category and no history it is a single blank header.
		 */
		@Override public int getItemCount() {
			int count = getLeadingOffset();
			int historySize = SearchHistoryManager.getInstance().getClassifiedHistory().size();
			if (historySize > 0) {
				count += 3 + historySize;
			}
			count++;
			return count;
		}

		/**
		 * 1 when the user-search row takes position 0, otherwise 0. Every history position is
		 * computed from this.
		 */
		private int getLeadingOffset() {
			return category == null ? 1 : 0;
		}

		private void bindQueryItem(SimpleTextViewHolder queryHolder, int index) {
			// The history list is read again at bind time, so the row shows the entry at that
			// index when the row is bound.
			final String query = SearchHistoryManager.getInstance().getClassifiedHistory().get(index);
			queryHolder.getTextView().setTextAlignment(TextView.TEXT_ALIGNMENT_GRAVITY);
			queryHolder.setText(query);
			queryHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					submitQuery(query);
				}
			});
		}

		private void bindClearHistoryItem(SimpleTextViewHolder clearHistoryHolder) {
			clearHistoryHolder.getTextView().setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
			clearHistoryHolder.setText(getString(R.string.clear_search_history));
			clearHistoryHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					new AlertDialog.Builder(SearchActivity.this)
							.setTitle(R.string.search_history)
							.setMessage(R.string.clear_search_history_message)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override public void onClick(DialogInterface dialog, int which) {
									// Only the dialog's OK clears the history; any refresh of the
									// list then depends on the history-change broadcast that
									// historyReceiver listens for.
									SearchHistoryManager.getInstance().clearClassifiedHistory();
								}
							})
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override public void onClick(DialogInterface dialog, int which) {

								}
							})
							.show();
				}
			});
		}
	}

}
