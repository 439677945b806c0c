/*
 * Shows classified listings for either a text query or a one-group attribute form passed as Gson
 * JSON, loading a first page of 10 on open and on pull-to-refresh. A later page of 20, starting at
 * the current result count, is appended when a downward scroll reaches the end of the list. Both
 * loads pass the same query and attribute groups to ApiClient.searchClassifieds. canLoadMore lets
 * only one next-page request run at a time, and the reloads counter makes a next page that was
 * asked for before the latest first-page load get dropped instead of appended. Taps open the
 * listing or its seller.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.listingkit.model.AttributeGroup;
import com.ralmevan.geappkit.listingkit.model.ListingForm;
import com.ralmevan.geappkit.log.Logger;
import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.model.Listing;
import com.ralmevan.geclassifiedkit.model.User;
import com.ralmevan.geclassifiedkit.ui.view.ClassifiedViewHolder;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class SearchResultActivity extends ApiErrorActivity {
	private final static String TAG = "SearchResultActivity";

	/**
	 * Only one of these is set per launch: newIntent gives a query and a null form, and
	 * newAttributeSetIntent gives a form and a null query.
	 */
	private String query;
	private ListingForm attributeSet;
	/**
	 * Cleared when a next-page request starts and set again on its success or error, so a scroll
	 * can never start a second request while one is in flight.
	 */
	private boolean canLoadMore = true;
	// Counts first-page loads, so a next page asked for before the latest one is not appended.
	private int reloads;

	private RecyclerView resultRecycler;
	private SwipeRefreshLayout swipeRefresh;

	private LinearLayoutManager layoutManager;

	private ArrayList<Listing> results = new ArrayList<>();

	public static Intent newIntent(Context context, String query) {
		Intent intent = new Intent(context, SearchResultActivity.class);
		intent.putExtra("co.ralmevan.assistant.query", query);
		return intent;
	}

	/**
	 * The form is stored as Gson JSON and decoded again in onCreate.
	 */
	public static Intent newAttributeSetIntent(Context context, ListingForm attributeSet) {
		Intent intent = new Intent(context, SearchResultActivity.class);
		Gson gson = new Gson();
		intent.putExtra("co.ralmevan.assistant.attribute_set", gson.toJson(attributeSet, ListingForm.class));
		return intent;
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search_result);

		query = getIntent().getStringExtra("co.ralmevan.assistant.query");
		String attributeSetJson = getIntent().getStringExtra("co.ralmevan.assistant.attribute_set");
		if (attributeSetJson != null) {
			attributeSet = new Gson().fromJson(attributeSetJson, ListingForm.class);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		resultRecycler = (RecyclerView)findViewById(R.id.search_result_recycler_view);
		layoutManager = new LinearLayoutManager(this);
		resultRecycler.setLayoutManager(layoutManager);
		RecyclerViewHelper.setup(this, resultRecycler);
		setupRecyclerView();

		swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
		swipeRefresh.setColorSchemeResources(R.color.refresh_progress,
				R.color.refresh_progress, R.color.refresh_progress);

		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadResults();
			}
		});

		// Load the next page when scrolling down near the end of the list.
		resultRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Upward scrolls are ignored. For example, with 10 rows loaded, first visible row
				// 4 and 6 rows on screen, 4 + 6 >= 10 triggers the next page.
				if (dy > 0) {
					int visibleItemCount = layoutManager.getChildCount();
					int totalItemCount = layoutManager.getItemCount();
					int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

					if (canLoadMore && visibleItemCount + firstVisibleItem >= totalItemCount) {
						canLoadMore = false;
						loadMoreResults();
					}
				}
			}

		});

		// The spinner is shown by hand for the first load, and each load callback hides it.
		swipeRefresh.setRefreshing(true);
		loadResults();
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	private void setupRecyclerView() {
		SearchResultAdapter adapter = new SearchResultAdapter();
		// Stable ids come from each listing's id, so RecyclerView can keep track of rows across
		// the full notifyDataSetChanged calls.
		adapter.setHasStableIds(true);
		resultRecycler.setAdapter(adapter);
	}

	private void loadResults() {
		// Incremented before the request, so any next-page request started earlier holds an older
		// value and its reply is not appended.
		reloads++;
		List<AttributeGroup> attributeGroups = null;
		if (attributeSet != null) {
			attributeGroups = attributeSet.getAttributeGroups();
		}

		ApiClient.getInstance().searchClassifieds(query, 0, 0, 0,
				attributeGroups, 0, 10,
				new ApiCallback<List<Listing>>() {
					@Override
					public void onSuccess(List<Listing> newResult) {
						// The first page replaces the list instead of adding to it. An empty page
						// leaves the list empty and shows a toast.
						results.clear();
						results.addAll(newResult);
						resultRecycler.getAdapter().notifyDataSetChanged();

						if (swipeRefresh.isRefreshing()) {
							swipeRefresh.setRefreshing(false);
						}

						if (results.size() == 0) {
							Toast.makeText(SearchResultActivity.this, R.string.no_search_results, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onError(ApiError error) {
						Logger.error(TAG, error.getMessage());
						if (swipeRefresh.isRefreshing()) {
							swipeRefresh.setRefreshing(false);
						}
						handleError(error);
					}
				});
	}

	private void loadMoreResults() {
		List<AttributeGroup> attributeGroups = null;
		if (attributeSet != null) {
			attributeGroups = attributeSet.getAttributeGroups();
		}

		// Captures the generation of this request. For example, a next page asked at reloads 1 is
		// dropped if a refresh has since raised it to 2.
		final int reload = reloads;
		// The offset is the number of results already held, so each page continues after the last
		// one received.
		ApiClient.getInstance().searchClassifieds(query, 0, 0, 0,
				attributeGroups, results.size(), 20,
				new ApiCallback<List<Listing>>() {
					@Override
					public void onSuccess(List<Listing> newResult) {
						if (reload == reloads) {
							results.addAll(newResult);
						}
						// The flag is set again even when the page was dropped as stale, so
						// scrolling can ask again.
						canLoadMore = true;
						resultRecycler.getAdapter().notifyDataSetChanged();
					}

					@Override
					public void onError(ApiError error) {
						Logger.error(TAG, error.getMessage());
						canLoadMore = true;
						handleError(error);
					}
				});
	}

	private class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(SearchResultActivity.this);
			return new ClassifiedViewHolder(inflater, parent);
		}

		@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final Listing listing = results.get(position);

			ClassifiedViewHolder simpleHolder = (ClassifiedViewHolder)holder;
			simpleHolder.bind(listing);

			final User user = listing.getUser();
			simpleHolder.getSellerView().setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					Intent intent = UserActivity.createIntentForSimpleUser(SearchResultActivity.this, user);
					startActivity(intent);
				}
			});

			simpleHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					Intent intent = ClassifiedActivity.createIntent(SearchResultActivity.this, listing);
					startActivity(intent);
				}
			});
		}

		@Override public int getItemCount() {
			return results.size();
		}

		@Override
		public long getItemId(int position) {
			// Row ids are the listing ids; if the server returned the same listing twice, two rows
			// would share an id.
			return results.get(position).getId();
		}
	}
}
