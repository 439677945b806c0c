/*
 * Shows the reviews fetched for one user id in a paged, pull-to-refresh list, where each row's
 * button opens the screen of the user attached to that review. loadReviews fetches the first 10
 * reviews from offset 0 and replaces the shared reviews list; it runs on start and on every pull.
 * loadMoreReviews appends up to 20 more, starting at the current list size, when a downward scroll
 * reaches the end. The canLoadMore flag keeps a second append request from starting while one is
 * running, and the adapter reads the same reviews list for its rows and stable ids.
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

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.log.Logger;
import com.ralmevan.geappkit.listingkit.ui.viewholders.RatingHolder;
import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.model.Review;
import com.ralmevan.geclassifiedkit.model.User;

import java.util.ArrayList;
import java.util.List;

public class ReviewActivity extends ApiErrorActivity {

    /**
     * Intent extra key for the user id whose reviews are listed; createIntent writes it and
     * onCreate reads it.
     */
    private static final String EXTRA_USER_ID = "co.golisting.listing.user_id";

    /**
     * Backing list for the adapter: loadReviews replaces its contents, loadMoreReviews appends to
     * it, and its size is the offset for the next page.
     */
    private ArrayList<Review> reviews;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    /**
     * False while an append request is running; the scroll listener checks it so only one
     * loadMoreReviews call runs at a time, and both callbacks set it back to true.
     */
    private boolean canLoadMore;

    private int userId;

    public static Intent createIntent(Context context, int userId) {
        Intent intent = new Intent(context, ReviewActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);

        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paging starts enabled with an empty list before the first load.
        canLoadMore = true;
        reviews = new ArrayList<>();
        userId = 0;

        setContentView(R.layout.activity_review);
        userId = getIntent().getIntExtra(EXTRA_USER_ID, 0);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = (RecyclerView) findViewById(R.id.review_recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewHelper.setup(this, recyclerView);
        this.setupRecyclerView();

        refreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.review_swipe_refresh_layout);
        // The same colour is given three times, so the refresh spinner shows one colour throughout
        // its cycle.
        refreshLayout.setColorSchemeResources(R.color.refresh_indicator,
                R.color.refresh_indicator, R.color.refresh_indicator);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadReviews();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Upward scrolls and scroll events with dy 0 never trigger paging.
                if (dy > 0) //check for scroll down
                {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                    // Fires when the last visible row reaches the end: first visible position 7
                    // plus 5 visible rows gives 12, which meets a total of 12 and requests the
                    // next page.
                    if (canLoadMore && pastVisiblesItems + visibleItemCount >= totalItemCount) {
                        // Cleared before the request so further scroll events during the call do
                        // not start more requests.
                        canLoadMore = false;
                        loadMoreReviews();
                    }
                }
            }
        });

        // The spinner is turned on by hand for the first load, and both callbacks of loadReviews
        // turn it off.
        refreshLayout.setRefreshing(true);
        this.loadReviews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are inflated; onOptionsItemSelected handles only the up button.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupRecyclerView() {
        ReviewAdapter adapter = new ReviewAdapter();
        // Stable ids come from getItemId, which returns each review's id, so ids must not repeat
        // within the list.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
    }

    private void loadReviews() {
        // Always the first page, offset 0 and limit 10, and the result replaces the list instead
        // of extending it, which makes pull-to-refresh a full reload.
        ApiClient.getInstance().fetchUserReviews(userId, 0, 10,
            new ApiCallback<List<Review>>() {
                @Override
                public void onSuccess(List<Review> tmpReviews) {
                    reviews.clear();
                    reviews.addAll(tmpReviews);
                    recyclerView.getAdapter().notifyDataSetChanged();

                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                }

                @Override
                public void onError(ApiError error) {
                    Logger.error("ReviewActivity", error.getMessage());

                    // The spinner is stopped before the error goes to the parent's handleError.
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }

                    handleError(error);
                }
            }
        );
    }

    private void loadMoreReviews() {
        // The offset is the count already loaded: after a first page of 10, this asks for 20
        // reviews starting at offset 10.
        ApiClient.getInstance().fetchUserReviews(userId, reviews.size(), 20,
            new ApiCallback<List<Review>>() {
                @Override
                public void onSuccess(List<Review> tmpReviews) {
                    reviews.addAll(tmpReviews);
                    // Set back even when the page is empty, so the next downward scroll at the end
                    // sends another request.
                    canLoadMore = true;
                    recyclerView.getAdapter().notifyDataSetChanged();
                }

                @Override
                public void onError(ApiError error) {
                    Logger.error("ReviewActivity", error.getMessage());

                    // Paging is enabled again after a failure, so scrolling to the end retries the
                    // same offset.
                    canLoadMore = true;
                    handleError(error);
                }
            }
        );
    }


    private class ReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(ReviewActivity.this);
            // Every row uses a RatingHolder, so the adapter declares no view types.
            return new RatingHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Review review = reviews.get(position);
            RatingHolder reviewHolder = (RatingHolder)holder;
            reviewHolder.bind(review);

            // The review's user is captured for this bind, so the button opens the screen of the
            // user on this row through UserActivity.createIntentForSimpleUser.
            final User user = review.getUser();
            reviewHolder.getButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = UserActivity.createIntentForSimpleUser(ReviewActivity.this, user);
                    startActivity(intent);
                }
            });
        }

        @Override
        public long getItemId(int position) {
            // Review ids back the stable ids enabled in setupRecyclerView.
            return reviews.get(position).getReviewId();
        }

        @Override
        public int getItemCount() {
            return reviews.size();
        }
    }
}
