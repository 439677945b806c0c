/*
 * Shows the signed-in account's published classifieds in a scrolling list with pull-to-refresh and
 * paging. loadClassifieds replaces the shared items list with the first 10 results from offset 0.
 * loadMoreClassifieds appends up to 20 more, starting at the current list size, so after a first
 * load of 10 the next request asks for offset 10. Three local broadcast receivers, registered in
 * onCreate and unregistered in onDestroy, change or remove matching entries of the same list in
 * place. PublishedAdapter reads that list directly, so each change is followed by
 * notifyDataSetChanged.
 */
package co.ralmevan.assistant.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import co.ralmevan.assistant.R;
import co.ralmevan.assistant.ClassifiedIntents;
import co.ralmevan.assistant.api.ApiClient;
import com.ralmevan.geclassifiedkit.model.Classified;
import co.ralmevan.assistant.model.ClassifiedItem;
import co.ralmevan.assistant.model.User;
import co.ralmevan.assistant.session.SessionManager;
import co.ralmevan.assistant.ui.util.RecyclerViewStyler;
import co.ralmevan.assistant.ui.view.ClassifiedViewHolder;

import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.network.ResultCallback;
import com.ralmevan.geappkit.appkit.broadcast.LocalBroadcaster;
import com.ralmevan.geappkit.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class PublishedActivity extends BaseActivity {
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private SwipeRefreshLayout swipeRefresh;

	/**
	 * Guards paging: it is cleared when a next-page request starts and set again in both of that
	 * request's callbacks, so further scrolling cannot start a second request while one is
	 * pending.
	 */
	private boolean canLoadMore = true;
	/**
	 * Backing list read directly by PublishedAdapter; it is replaced on refresh, appended to on
	 * paging and edited by the three receivers.
	 */
	private ArrayList<ClassifiedItem> items = new ArrayList<>();

	public static Intent newIntent(Context packageContext) {
		return new Intent(packageContext, PublishedActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_published);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		recyclerView = (RecyclerView) findViewById(R.id.published_recycler_view);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		RecyclerViewStyler.style(this, recyclerView);
		setupAdapter();

		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
		swipeRefresh.setColorSchemeResources(R.color.colorPrimary,
				R.color.colorPrimary, R.color.colorPrimary);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh reloads the first page from offset 0, replacing any pages loaded
				// so far.
				loadClassifieds();
			}
		});

		// Load the next page when scrolling down reaches the end of the list
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Only downward scrolls are considered, so upward scrolls and zero-delta scroll
				// events never trigger paging.
				if (dy > 0) {
					int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
					int totalItemCount = layoutManager.getItemCount();
					int visibleItemCount = layoutManager.getChildCount();
					// Example: first visible position 6 with 4 children laid out and 10 items in
					// total gives 6 + 4 >= 10, so the next page is requested.
					if (canLoadMore
							&& firstVisibleItem + visibleItemCount >= totalItemCount) {
						canLoadMore = false;
						loadMoreClassifieds();
					}
				}
			}
		});

		// Shows the spinner for the initial load; the callbacks in loadClassifieds turn it off on
		// success or error.
		swipeRefresh.setRefreshing(true);
		loadClassifieds();

		// Registered with the singleton broadcaster here and released in onDestroy using the same
		// receiver instances.
		LocalBroadcaster.getInstance().registerReceiver(updateReceiver,
				new IntentFilter("kUpdateClassifiedSucceedNotification"));
		LocalBroadcaster.getInstance().registerReceiver(changeReceiver,
				new IntentFilter("kChangeClassifiedSucceedNotification"));
		LocalBroadcaster.getInstance().registerReceiver(deleteReceiver,
				new IntentFilter("kDeleteClassifiedSucceedNotification"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		LocalBroadcaster.getInstance().unregisterReceiver(updateReceiver);
		LocalBroadcaster.getInstance().unregisterReceiver(changeReceiver);
		LocalBroadcaster.getInstance().unregisterReceiver(deleteReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the options menu has no items; only the Up
		// button is handled below.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up closes this screen rather than starting a parent activity.
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void setupAdapter() {
		PublishedAdapter adapter = new PublishedAdapter();
		// Stable ids come from getItemId, which returns the classified id, so ids need to be
		// unique within the list.
		adapter.setHasStableIds(true);
		recyclerView.setAdapter(adapter);
	}

	private void loadClassifieds() {
		// Needs a signed-in account, since the id is read from the current session's account.
		int userId = SessionManager.getInstance().getAccount().getId();
		ApiClient.getInstance().getPublishedClassifieds(userId, 0, 10,
				new ResultCallback<List<ClassifiedItem>>() {
					@Override
					public void onSuccess(List<ClassifiedItem> bodies) {
						// Clearing first makes a refresh replace the first page instead of adding
						// it a second time.
						items.clear();
						items.addAll(bodies);
						recyclerView.getAdapter().notifyDataSetChanged();

						// The check lets this callback serve both the initial load and
						// pull-to-refresh, which each start the spinner.
						if (swipeRefresh.isRefreshing()) {
							swipeRefresh.setRefreshing(false);
						}
					}

					@Override
					public void onError(ApiError error) {
						Logger.error("PublishedActivity", error.getMessage());

						if (swipeRefresh.isRefreshing()) {
							swipeRefresh.setRefreshing(false);
						}

						showError(error);
					}
				}
		);
	}

	private void loadMoreClassifieds() {
		int userId = SessionManager.getInstance().getAccount().getId();
		// The offset is the number of items already held, e.g. 10 after the first page, then 30
		// after one more page of 20.
		ApiClient.getInstance().getPublishedClassifieds(userId, items.size(), 20,
				new ResultCallback<List<ClassifiedItem>>() {
					@Override
					public void onSuccess(List<ClassifiedItem> bodies) {
						items.addAll(bodies);
						// Paging is re-enabled only after the new page is appended, so the next
						// request starts from the new list size.
						canLoadMore = true;
						recyclerView.getAdapter().notifyDataSetChanged();
					}

					@Override
					public void onError(ApiError error) {
						Logger.error("PublishedActivity", error.getMessage());
						// Re-enabled on error as well, so scrolling to the end again retries the
						// same page.
						canLoadMore = true;
						showError(error);
					}
				}
		);
	}

	/**
	 * Copies fields from the Classified carried by the intent into the matching item; ids of 0 or
	 * below are ignored, and a missing body leaves the item unchanged.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			// Work is posted to the main thread because items and the adapter are used there.
			PublishedActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int classifiedId = ClassifiedIntents.getClassifiedId(intent);
					if (classifiedId > 0) {
						for (ClassifiedItem item : items) {
							if (classifiedId == item.getId()) {
								Classified body = ClassifiedIntents.getClassified(intent);
								if (body != null) {
									item.update(body);
									recyclerView.getAdapter().notifyDataSetChanged();
								}

								// Stops at the first match, whether or not a body was present.
								return;
							}
						}
					}
				}
			});
		}
	};

	/**
	 * Like updateReceiver, but copies from a ClassifiedItem extra.
	 */
	private BroadcastReceiver changeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			PublishedActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int classifiedId = ClassifiedIntents.getClassifiedId(intent);
					if (classifiedId > 0) {
						for (ClassifiedItem item : items) {
							if (classifiedId == item.getId()) {
								item.update(ClassifiedIntents.getClassifiedItem(intent));
								recyclerView.getAdapter().notifyDataSetChanged();
								return;
							}
						}
					}
				}
			});
		}
	};

	/**
	 * Removes the item whose id matches the broadcast id; ids of 0 or below are ignored.
	 */
	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			PublishedActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int classifiedId = ClassifiedIntents.getClassifiedId(intent);
					if (classifiedId > 0) {
						for (ClassifiedItem item : items) {
							if (classifiedId == item.getId()) {
								// Removing inside the for-each works only because the loop returns
								// right after, before the iterator is used again.
								items.remove(item);
								recyclerView.getAdapter().notifyDataSetChanged();
								return;
							}
						}
					}
				}
			});
		}
	};

	/**
	 * Binds each list entry to a ClassifiedViewHolder, with taps opening the author's profile or
	 * the classified itself.
	 */
	private class PublishedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater layoutInflater = LayoutInflater.from(PublishedActivity.this);
			return new ClassifiedViewHolder(layoutInflater, parent);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final ClassifiedItem classifiedItem = items.get(position);
			ClassifiedViewHolder classifiedViewHolder = (ClassifiedViewHolder) holder;
			classifiedViewHolder.bind(classifiedItem);

			final User user = classifiedItem.getUser();
			// Listeners are set on every bind so that a recycled holder opens the user and
			// classified of its current position, not of one it showed before.
			classifiedViewHolder.getUserView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = UserActivity.createIntentForSimpleUser(PublishedActivity.this, user);
					startActivity(intent);
				}
			});

			classifiedViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = ClassifiedActivity.newIntent(PublishedActivity.this,
							classifiedItem);
					startActivity(intent);
				}
			});
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public long getItemId(int position) {
			// The classified id serves as the stable id enabled in setupAdapter.
			return items.get(position).getId();
		}
	}
}
