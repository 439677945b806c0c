/*
 * Shows the users that match a search query passed in the launching intent, fetched from ApiClient
 * in pages of 20 and listed in a RecyclerView. onCreate wires up the list, a pull-to-refresh that
 * calls loadUsers to replace the list with the first page, and a scroll listener that calls
 * loadMoreUsers to append the next page once the end is reached. The users list is shared by the
 * adapter and both loaders. canLoadMore keeps at most one next-page request in flight, and reloads
 * lets a next-page response that arrives after a refresh be dropped. Tapping a row opens
 * UserActivity for that user.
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
import co.ralmevan.assistant.model.User;
import co.ralmevan.assistant.ui.util.RecyclerViewStyler;
import co.ralmevan.assistant.ui.view.UserViewHolder;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class SearchUserActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Backing list for UserAdapter; both loaders change it and then call notifyDataSetChanged so
     * the adapter sees the change.
     */
    private ArrayList<User> users;
    private String searchQuery;
    /**
     * True when no next-page request is pending; the scroll listener clears it before calling
     * loadMoreUsers, and that request sets it again when it finishes, on success or error.
     */
    private boolean canLoadMore = true;
    // Counts first-page loads, so a next page asked for before the latest one is not appended.
    private int reloads;

    private static final String TAG = "SearchUserActivity";

    /**
     * The query is stored under the same extra key that onCreate reads, so both places must change
     * together.
     */
    public static Intent createIntent(Context context, String query) {
        Intent intent = new Intent(context, SearchUserActivity.class);
        intent.putExtra("co.ralmevan.assistant.query", query);
        return intent;
    }

    /**
     * The list is created here, before onCreate, so the adapter and the loaders never see it as
     * null.
     */
    public SearchUserActivity() {
        super();
        users = new ArrayList<User>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_user);

        // getStringExtra returns null if the intent lacks the extra, and that value is passed to
        // searchUsers as is.
        searchQuery = getIntent().getStringExtra("co.ralmevan.assistant.query");

        // Prepare the layout.
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = (RecyclerView) findViewById(R.id.search_user_recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewStyler.apply(this, recyclerView);

        // Must run after the layout manager is set and before any load, because both loaders call
        // recyclerView.getAdapter().
        setupAdapter();

        // Swipe to refresh.
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadUsers();
            }
        });

        // Setup infinite scrolling.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Only downward scrolls are checked, so scrolling up never starts a load.
                if (dy > 0) {
                    int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                    int totalItemCount = layoutManager.getItemCount();
                    int visibleItemCount = layoutManager.getChildCount();

                    // The end is reached when the first visible position plus the visible count
                    // covers every item; for example, first visible 12 with 8 visible and 20 items
                    // gives 20 >= 20, so the next page is requested. Clearing canLoadMore first
                    // stops later scroll events from sending duplicate requests.
                    if (canLoadMore && pastVisibleItems + visibleItemCount >= totalItemCount) {
                        canLoadMore = false;
                        loadMoreUsers();
                    }
                }
            }
        });

        // Load the data.
        swipeRefresh.setRefreshing(true);
        loadUsers();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are inflated, so the bar shows only the Up button.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Go back.
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * User adapter.
     */
    private class UserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(SearchUserActivity.this);
            UserViewHolder holder = new UserViewHolder(inflater, parent);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The row's user is captured as final, so the click listener opens the user bound at
            // this moment.
            final User user = users.get(position);
            UserViewHolder vh = (UserViewHolder) holder;
            vh.bind(user);

            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = UserActivity.createIntent(SearchUserActivity.this, user);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        /**
         * Row IDs are the user IDs, which the stable-ID setting in setupAdapter relies on.
         */
        @Override
        public long getItemId(int position) {
            User user = users.get(position);
            return user.getId();
        }
    }

    /**
     * Create and setup the adapter for the `recyclerView`.
     */
    private void setupAdapter() {
        RecyclerView.Adapter adapter = new UserAdapter();
        adapter.setHasStableIds(true); // We have stable ID.
        recyclerView.setAdapter(adapter);
    }

    /**
     * Load users from the server.
     */
    private void loadUsers() {
        // Raising the counter before the request marks every next-page request sent earlier as
        // stale.
        reloads++;
        // Load users from server.
        ApiClient.getInstance().searchUsers(searchQuery, 0, 20, new ApiCallback<List<User>>() {
            @Override
            public void onSuccess(List<User> userList) {
                // Replace the items in `users`.
                users.clear();
                users.addAll(userList);
                recyclerView.getAdapter().notifyDataSetChanged();

                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }

            @Override
            public void onError(ApiError err) {
                Logger.error(TAG, err.getMessage());

                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                SearchUserActivity.this.showError(err);
            }
        });
    }

    /**
     * Load more users.
     */
    private void loadMoreUsers() {
        // The counter's value when the request is sent, compared with the current value when the
        // response returns.
        final int reload = reloads;
        // Load users from server.
        ApiClient.getInstance().searchUsers(searchQuery, users.size(), 20, new ApiCallback<List<User>>() {
            @Override
            public void onSuccess(List<User> userList) {
                // Append the users to `users`, unless the list was reloaded since this request.
                if (reload == reloads) {
                    users.addAll(userList);
                }
                // Set again whether or not the page was appended; an empty page leaves the list
                // unchanged.
                canLoadMore = true;
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onError(ApiError err) {
                Logger.error(TAG, err.getMessage());
                // Also reset on error, so the next scroll to the end sends the request again.
                canLoadMore = true;
                SearchUserActivity.this.showError(err);
            }
        });
    }
}
