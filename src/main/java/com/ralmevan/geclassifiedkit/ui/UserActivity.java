/*
 * Shows one user's profile, chosen by the id in the launch Intent, as a single list: a user row, a
 * row of action buttons, then up to twenty of that user's listings. Loading is chained: loadUser
 * fetches the profile and then calls loadListings, and only the second call's success turns the
 * refresh spinner off. Swipe-to-refresh and a saved review both restart the same chain. The fields
 * user and listings feed the adapter, which shows no rows until user is set. Follow, chat, report
 * and write-review send a signed-out viewer to the account screen first, and isSelf hides these
 * actions on the viewer's own profile.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.listingkit.ui.viewholders.ButtonRowHolder;
import com.ralmevan.geappkit.listingkit.ui.viewholders.ListingViewHolder;
import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.model.DetailedUser;
import com.ralmevan.geclassifiedkit.model.Listing;
import com.ralmevan.geclassifiedkit.model.Review;
import com.ralmevan.geclassifiedkit.model.User;
import com.ralmevan.geclassifiedkit.session.AccountManager;
import com.ralmevan.geclassifiedkit.session.ChatDataSource;
import com.ralmevan.geclassifiedkit.ui.view.ClassifiedViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's profile and listings. Rows: the user (chat button), the follow / reviews / write-review
 * buttons, then the listings. The menu reports the user.
 */
public class UserActivity extends ApiErrorActivity {

    /**
     * Shared by createIntent and onCreate; the value stored under it is an int id.
     */
    private static final String EXTRA_USER_ID = "co.ralmevan.assistant.user_id";

    /**
     * Read once in onCreate, and 0 when the extra is absent. Every request on this screen is made
     * for this id.
     */
    private int userId;
    /**
     * Null until the first fetchUser succeeds. getItemCount returns 0 while it is null, so no row
     * ever binds against a missing user.
     */
    private DetailedUser user;
    /**
     * Replaced as a whole on each successful listing fetch. Adapter position p (p ≥ 2) shows
     * element p - 2.
     */
    private ArrayList<Listing> listings = new ArrayList<>();

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;

    public static Intent createIntent(Context context, int userId) {
        Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        return intent;
    }

    /**
     * Only the id is taken from the passed model; the screen always fetches the full profile
     * itself.
     */
    public static Intent createIntentForSimpleUser(Context context, User user) {
        return createIntent(context, user.getId());
    }

    public static Intent createIntentForUser(Context context, DetailedUser user) {
        return createIntent(context, user.getId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        userId = getIntent().getIntExtra(EXTRA_USER_ID, 0);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.user_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecyclerViewHelper.setup(this, recyclerView);
        recyclerView.setAdapter(new UserAdapter());

        swipeRefresh = findViewById(R.id.user_swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.refresh_color, R.color.refresh_color, R.color.refresh_color);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadUser();
            }
        });

        // Calling loadUser directly does not show the spinner, so it is turned on here for the
        // first load; a swipe by the user shows it without this.
        swipeRefresh.setRefreshing(true);
        loadUser();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // isSelf compares against the id from the intent, so this check works even before the
        // profile has loaded.
        menu.findItem(R.id.action_report_user).setVisible(!isSelf());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_report_user) {
            // Reporting needs a session. Without one, the account screen opens instead.
            if (AccountManager.getInstance().isLoggedIn()) {
                startActivity(ReportUserActivity.createIntent(this, userId));
            } else {
                startActivity(AccountActivity.createIntent(this));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isSelf() {
        // Both conditions are needed: a signed-out viewer is never treated as self, whatever
        // getUserId returns.
        return AccountManager.getInstance().isLoggedIn() && AccountManager.getInstance().getUserId() == userId;
    }

    private void loadUser() {
        ApiClient.getInstance().fetchUser(userId, new ApiCallback<DetailedUser>() {
            @Override
            public void onSuccess(DetailedUser result) {
                // The profile is stored and the rows redrawn before the listings arrive, so the
                // user and button rows can appear while the listings are still loading. The
                // spinner stays on until loadListings ends.
                user = result;
                setTitle(result.getTitle());
                recyclerView.getAdapter().notifyDataSetChanged();
                loadListings();
            }

            @Override
            public void onError(ApiError error) {
                // A failure here ends the chain: no listings are requested and the spinner is
                // turned off. Anything loaded earlier stays on screen.
                swipeRefresh.setRefreshing(false);
                handleError(error);
            }
        });
    }

    private void loadListings() {
        // Only the first page is fetched (offset 0, limit 20), so a user with 35 listings shows 20
        // here.
        ApiClient.getInstance().fetchUserClassifieds(userId, 0, 20, new ApiCallback<List<Listing>>() {
            @Override
            public void onSuccess(List<Listing> result) {
                // Cleared and refilled rather than appended, so a refresh replaces the old page
                // instead of duplicating it.
                listings.clear();
                listings.addAll(result);
                recyclerView.getAdapter().notifyDataSetChanged();
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onError(ApiError error) {
                swipeRefresh.setRefreshing(false);
                handleError(error);
            }
        });
    }

    private void toggleFollow() {
        if (!AccountManager.getInstance().isLoggedIn()) {
            startActivity(AccountActivity.createIntent(this));
            return;
        }
        ApiClient.getInstance().toggleFollow(userId, new ApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean followed) {
                // The returned flag gives the new follow state. The local user is updated to match
                // instead of being fetched again, and only row 1, the button row, is redrawn.
                if (followed) {
                    user.follow();
                } else {
                    user.unfollow();
                }
                recyclerView.getAdapter().notifyItemChanged(1);
            }

            @Override
            public void onError(ApiError error) {
                handleError(error);
            }
        });
    }

    private void openChat() {
        if (!AccountManager.getInstance().isLoggedIn()) {
            startActivity(AccountActivity.createIntent(this));
            return;
        }
        // Relies on user being loaded; the chat button sits in row 0, which exists only once user
        // is set.
        startActivity(ChatActivity.newIntent(this, ChatDataSource.toChatUser(user)));
    }

    /**
     * A user who has reviewed this user before edits that review; otherwise a new one is written.
     */
    private void writeReview() {
        if (!AccountManager.getInstance().isLoggedIn()) {
            startActivity(AccountActivity.createIntent(this));
            return;
        }
        // When getReviewingStatus is true, the existing review is fetched first. The dialog then
        // opens with its values, and submitting updates that review instead of creating a second
        // one.
        if (user.getReviewingStatus()) {
            ApiClient.getInstance().fetchMyReviewOfUser(userId, new ApiCallback<Review>() {
                @Override
                public void onSuccess(Review review) {
                    showReviewDialog(review);
                }

                @Override
                public void onError(ApiError error) {
                    handleError(error);
                }
            });
        } else {
            showReviewDialog(null);
        }
    }

    private void showReviewDialog(final Review review) {
        // Each call inflates a new view, so every dialog starts with its own inputs.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_review, null);
        final RatingBar ratingBar = view.findViewById(R.id.review_rating_bar);
        final EditText contentInput = view.findViewById(R.id.review_content_edit_text);
        if (review != null) {
            // The review model serves its rating through getId and its text through
            // getThumbnailUrl.
            ratingBar.setRating(review.getId());
            contentInput.setText(review.getThumbnailUrl());
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.user_write_review)
                .setView(view)
                .setPositiveButton(R.string.user_submit_review, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String content = contentInput.getText().toString();
                        // The rating bar's float is truncated, so 3.5 stars is sent as 3.
                        int rating = (int) ratingBar.getRating();
                        // The review captured when the dialog opened decides the request: null
                        // creates a review, otherwise it is updated through its getReviewId. Both
                        // paths report to reviewCallback.
                        if (review == null) {
                            ApiClient.getInstance().createReview(userId, content, rating, reviewCallback);
                        } else {
                            ApiClient.getInstance().updateReview(userId, review.getReviewId(), content, rating, reviewCallback);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Shared by create and update. As an instance field it is set when the activity is
     * constructed, before any dialog button can use it. On success it reloads the whole profile,
     * which refreshes the review count on the button row and the reviewing status that writeReview
     * reads.
     */
    private final ApiCallback<Review> reviewCallback = new ApiCallback<Review>() {
        @Override
        public void onSuccess(Review review) {
            Toast.makeText(UserActivity.this, R.string.user_review_saved, Toast.LENGTH_SHORT).show();
            loadUser();
        }

        @Override
        public void onError(ApiError error) {
            handleError(error);
        }
    };

    /**
     * 0: the user, 1: the buttons, 2: a listing. Nothing shows until the user has loaded.
     */
    private class UserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(UserActivity.this);
            // For the first two rows the view type equals the position, as getItemViewType maps
            // it.
            if (viewType == 0) {
                return new ListingViewHolder(inflater, parent);
            } else if (viewType == 1) {
                return new ButtonRowHolder(inflater, parent);
            }
            return new ClassifiedViewHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            if (viewType == 0) {
                ListingViewHolder userHolder = (ListingViewHolder) holder;
                userHolder.bind(user);
                // Each bind re-reads isSelf and sets a new listener, so a recycled holder never
                // keeps a stale visibility or handler.
                userHolder.getButton().setVisibility(isSelf() ? View.GONE : View.VISIBLE);
                userHolder.getButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openChat();
                    }
                });
            } else if (viewType == 1) {
                ButtonRowHolder buttonHolder = (ButtonRowHolder) holder;
                buttonHolder.bind(user);
                buttonHolder.getToggleButton().setVisibility(isSelf() ? View.GONE : View.VISIBLE);
                buttonHolder.getToggleButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleFollow();
                    }
                });
                // The label fills the user_reviews format string with getReviewCount; a count of 4
                // puts 4 into its placeholder.
                buttonHolder.getSecondaryButton().setText(getString(R.string.user_reviews, user.getReviewCount()));
                buttonHolder.getSecondaryButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This button is never hidden, so the review list is open to any viewer,
                        // including signed-out viewers and the profile's owner.
                        startActivity(ReviewActivity.createIntent(UserActivity.this, userId));
                    }
                });
                buttonHolder.getTertiaryButton().setText(R.string.user_write_review);
                buttonHolder.getTertiaryButton().setVisibility(isSelf() ? View.GONE : View.VISIBLE);
                buttonHolder.getTertiaryButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        writeReview();
                    }
                });
            } else {
                // The index is offset by the two header rows: position 2 shows listings[0], and
                // position 5 shows listings[3].
                final Listing listing = listings.get(position - 2);
                ClassifiedViewHolder listingHolder = (ClassifiedViewHolder) holder;
                listingHolder.bind(listing);
                listingHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(ClassifiedActivity.createIntent(UserActivity.this, listing));
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Positions 0 and 1 map to their own types, and every later position maps to type 2;
            // for example, position 7 gives 2.
            return position < 2 ? position : 2;
        }

        @Override
        public int getItemCount() {
            // No rows until the profile loads. After that there are 2 header rows plus the
            // listings, so a full page of 20 gives 22.
            return user == null ? 0 : 2 + listings.size();
        }
    }
}
