/*
 * Shows paged search results for one query and loads more as the user scrolls. refreshResults asks
 * for the first page and replaces the list. loadNextPage asks for the next page from the current
 * list size and appends it. The two share the results list, the isLoading flag and the reloads
 * counter, which keeps a slow next page from landing on a newer refresh. Tapping a row opens the
 * classified, and tapping its user view opens that user.
 */
package co.ralmevan.assistant.ui;

import android.content.Context;
import android.content.Intent;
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
import co.ralmevan.assistant.api.ApiClient;
import co.ralmevan.assistant.model.Classified2;
import co.ralmevan.assistant.model.User;
import co.ralmevan.assistant.ui.util.RecyclerViewStyler;
import co.ralmevan.assistant.ui.view.ClassifiedViewHolder;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.ResultCallback;
import com.ralmevan.geappkit.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class SearchResultActivity extends BaseActivity {

    /**
     * Read from the intent extra and passed unchanged to every search request.
     */
    private String query;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Despite its name, this is true when no next-page request is running and a new one may start;
     * it is false while one is in flight.
     */
    private boolean isLoading = true;

    public static Intent createIntent(Context context, String query) {
        Intent intent = new Intent(context, SearchResultActivity.class);
        intent.putExtra("co.ralmevan.assistant.query", query);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        query = getIntent().getStringExtra("co.ralmevan.assistant.query");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.search_result_recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewStyler.style(this, this.recyclerView);
        setupRecyclerView();

        this.swipeRefreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.swipe_refresh);
        this.swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary);
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                SearchResultActivity.this.refreshResults();
            }
        });

        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls are checked. Example: 10 items in total with the first
                // visible at 6 and 4 on screen gives 6+4 ≥ 10, so the next page is asked for.
                if (dy > 0) { //detect for scroll down
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();//get first visible item
                    int totalItemCount = layoutManager.getItemCount(); //get total item
                    int visibleItemCount = layoutManager.getChildCount(); //get visible item

                    if (isLoading) {
                        if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                            // The flag is cleared before the request so that more scroll events do
                            // not start duplicate page loads; both callbacks set it back.
                            isLoading = false;
                            loadNextPage();
                        }
                    }
                }
            }
        });

        // The spinner is shown by hand because setRefreshing does not call the refresh listener;
        // refreshResults then clears it in either callback.
        this.swipeRefreshLayout.setRefreshing(true);
        this.refreshResults();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupRecyclerView() {
        RecyclerView.Adapter adapter = new ResultAdapter();
        // Stable ids come from getItemId, so each result's id must be unique within the list.
        adapter.setHasStableIds(true);
        this.recyclerView.setAdapter(adapter);
    }

    private void refreshResults() {
        // Incremented before the request so that any next page already in flight sees a different
        // value when it returns.
        reloads++;
        // The first page passes 0 and 10 in the two slots where loadNextPage passes the list size
        // and 20. Success replaces the whole list; an error leaves the current results shown.
        ApiClient.getInstance().searchClassifieds(this.query, 0, 0, 0, null, 0, 10, new ResultCallback<List<Classified2>>() {
            @Override
            public void onSuccess(List<Classified2> result) {
                results.clear();
                results.addAll(result);
                SearchResultActivity.this.recyclerView.getAdapter().notifyDataSetChanged();
                if (SearchResultActivity.this.swipeRefreshLayout.isRefreshing()) {
                    SearchResultActivity.this.swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onError(ApiError error) {
                Logger.error("SearchResultActivity", error.getMessage());
                if (SearchResultActivity.this.swipeRefreshLayout.isRefreshing()) {
                    SearchResultActivity.this.swipeRefreshLayout.setRefreshing(false);
                }

                SearchResultActivity.this.showError(error);
            }
        });
    }

    private void loadNextPage() {
        // Example: a page is asked for while reloads is 3, then a pull to refresh raises it to 4;
        // when the page returns, 3≠4, so it is dropped instead of being appended to the new list.
        final int reload = reloads;
        ApiClient.getInstance().searchClassifieds(this.query, 0, 0, 0, null, this.results.size(), 20, new ResultCallback<List<Classified2>>() {
            @Override
            public void onSuccess(List<Classified2> result) {
                if (reload == reloads) {
                    results.addAll(result);
                }
                // The flag is reset even when the page is dropped, so scrolling can start another
                // load.
                isLoading = true;
                SearchResultActivity.this.recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onError(ApiError error) {
                Logger.error("SearchResultActivity", error.getMessage());
                isLoading = true;
                SearchResultActivity.this.showError(error);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Shared by both loaders and the adapter; it is changed only inside the request callbacks.
     */
    private ArrayList<Classified2> results = new ArrayList<>();
    // Counts first-page loads, so a next page asked for before the latest one is not appended.
    private int reloads;

    private class ResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return results.size();
        }

        /**
         * The id comes from the classified itself, which stable ids require to stay the same for
         * that row across notifies.
         */
        @Override
        public long getItemId(int position) {
            return results.get(position).getId();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(SearchResultActivity.this);
            RecyclerView.ViewHolder viewHolder;
            viewHolder = new ClassifiedViewHolder(inflater, parent);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The classified and its user are captured for this position, so each click opens the
            // item bound here, not whatever a reused holder shows later.
            final Classified2 classified = results.get(position);
            ClassifiedViewHolder classifiedViewHolder = (ClassifiedViewHolder) viewHolder;
            classifiedViewHolder.bind(classified);
            final User user = classified.getUser();
            classifiedViewHolder.getUserView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = UserActivity.createIntentForSimpleUser(SearchResultActivity.this, user);
                    startActivity(intent);
                }
            });

            classifiedViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = ClassifiedActivity.newIntent(SearchResultActivity.this, classified);
                    startActivity(intent);
                }
            });
        }
    }
}
