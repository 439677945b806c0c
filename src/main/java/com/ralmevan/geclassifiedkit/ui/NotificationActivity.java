/*
 * Shows a paged list of notifications fetched through ApiClient: pulling to refresh reloads the
 * first page, and scrolling to the end of the list appends the next one. Both load paths write
 * into the shared notifications list, which the inner adapter reads directly, drawing one row per
 * notification plus one trailing footer row. The canLoadMore flag allows at most one append
 * request at a time: the scroll listener clears it before requesting and both append callbacks set
 * it back. A successful first-page load also passes the newest notification to ChatController as a
 * system notice and clears the account's unread count. Tapping a row, or its title, opens a screen
 * chosen by the notification's type.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.util.ChatTimeFormatter;
import com.ralmevan.geappkit.log.Logger;
import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geappkit.widget.viewholders.GenericViewHolder;
import com.ralmevan.geappkit.webchatkit.controller.ChatController;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.model.Notification;
import com.ralmevan.geclassifiedkit.model.NotificationType;
import com.ralmevan.geclassifiedkit.session.AccountManager;
import com.ralmevan.geclassifiedkit.ui.view.NotificationViewHolder;

import java.util.ArrayList;
import java.util.List;

public class NotificationActivity extends ApiErrorActivity {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    /**
     * True while the scroll listener may start an append. It is false only between the scroll
     * trigger and the append callback.
     */
    private boolean canLoadMore = true;
    /**
     * Backing data read by position in the adapter. The first-page load replaces it and appends
     * extend it. The adapter always shows one more row than this holds.
     */
    private ArrayList<Notification> notifications = new ArrayList<>();

    public static Intent createIntent(Context context) {
        return new Intent(context, NotificationActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.notification_recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewHelper.setup(this, recyclerView);
        initAdapter();
        refreshLayout = findViewById(R.id.notification_swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.refresh_progress,
            R.color.refresh_progress, R.color.refresh_progress);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNotifications();
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger an append, so scrolling back up never starts a
                // request.
                if (dy > 0) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                    // Load the next page once the end of the list is reached.
                    if (canLoadMore) {
                        // Both counts include the footer row, so this fires once the footer is on
                        // screen. For example, with 10 notifications there are 11 items; with the
                        // first visible at 5 and 6 children, 5 + 6 = 11 >= 11 triggers the append.
                        if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                            // Cleared before the request so that later scroll events arriving
                            // before the callback cannot start a duplicate append.
                            canLoadMore = false;
                            loadMoreNotifications();
                        }
                    }
                }
            }
        });
        // Setting this in code shows the spinner for the initial load, which no pull gesture
        // started. Both loadNotifications callbacks hide it again.
        refreshLayout.setRefreshing(true);
        loadNotifications();
        // Runs on every creation, before and regardless of the outcome of the first load.
        ChatController.getInstance().markAsRead(1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing inflated leaves the options menu empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initAdapter() {
        NotificationAdapter adapter = new NotificationAdapter();
        // Stable ids depend on getItemId giving every row in the list a distinct value.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
    }

    /**
     * View type 0 draws a notification with NotificationViewHolder; type 1 is the footer, drawn
     * with GenericViewHolder.
     */
    private class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(NotificationActivity.this);
            if (i == 0) {
                return new NotificationViewHolder(inflater, viewGroup);
            } else {
                return new GenericViewHolder(inflater, viewGroup);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The footer row has nothing to bind.
            if (getItemViewType(position) != 0) {
                return;
            }
            final Notification notification = notifications.get(position);
            NotificationViewHolder notificationViewHolder = (NotificationViewHolder) viewHolder;
            notificationViewHolder.bind(notification);
            // Title taps send both User and Review notifications to the notification's user.
            // Classified notifications go to the page of the classified's owner, not to the
            // classified itself. If a type matches no branch, or its target field is null or
            // empty, the tap does nothing.
            notificationViewHolder.getTitleView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (notification.getType() == NotificationType.NotificationTypeLink.getValue()) {
                        if (!TextUtils.isEmpty(notification.getLink())) {
                            Uri uri = Uri.parse(notification.getLink()).buildUpon().build();
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    } else if (notification.getType() == NotificationType.NotificationTypeUser.getValue() ||
                        notification.getType() == NotificationType.NotificationTypeReview.getValue()){
                        if (notification.getUser() != null) {
                            Intent intent = UserActivity.createIntentForUser(NotificationActivity.this, notification.getUser());
                            startActivity(intent);
                        }
                    } else if (notification.getType() == NotificationType.NotificationTypeClassified.getValue()) {
                        if (notification.getClassified() != null) {
                            Intent intent = UserActivity.createIntent(NotificationActivity.this, notification.getClassified().getUserId());
                            startActivity(intent);
                        }
                    } else if (notification.getType() == NotificationType.NotificationTypeCategory.getValue()) {
                        if (notification.getCategory() != null) {
                            Intent intent = CategoryActivity.newIntent(NotificationActivity.this, notification.getCategory());
                            startActivity(intent);
                        }
                    }
                }
            });
            // Row taps differ from title taps. A Classified notification opens the classified
            // itself. A Review notification opens ReviewActivity for the current account without
            // reading any field of the notification.
            notificationViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (notification.getType() == NotificationType.NotificationTypeLink.getValue()) {
                        if (!TextUtils.isEmpty(notification.getLink())) {
                            Uri uri = Uri.parse(notification.getLink()).buildUpon().build();
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    } else if (notification.getType() == NotificationType.NotificationTypeUser.getValue()) {
                        if (notification.getUser() != null) {
                            Intent intent = UserActivity.createIntentForUser(NotificationActivity.this, notification.getUser());
                            startActivity(intent);
                        }
                    } else if (notification.getType() == NotificationType.NotificationTypeClassified.getValue()) {
                        if (notification.getClassified() != null) {
                            Intent intent = ClassifiedActivity.createIntent(NotificationActivity.this, notification.getClassified());
                            startActivity(intent);
                        }
                    } else if (notification.getType() == NotificationType.NotificationTypeCategory.getValue()) {
                        if (notification.getCategory() != null) {
                            Intent intent = CategoryActivity.newIntent(NotificationActivity.this, notification.getCategory());
                            startActivity(intent);
                        }
                    } else if (notification.getType() == NotificationType.NotificationTypeReview.getValue()) {
                        // Uses the id of the account held by AccountManager, not any user attached
                        // to the notification.
                        Intent intent = ReviewActivity.createIntent(NotificationActivity.this, AccountManager.getInstance().getAccount().getId());
                        startActivity(intent);
                    }
                }
            });

        }

        // Notification rows first, followed by a single footer row.
        @Override
        public int getItemViewType(int position) {
            // With 3 notifications, positions 0 to 2 return type 0 and position 3, the footer,
            // returns type 1.
            if (position < notifications.size()) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public int getItemCount() {
            // The +1 is the footer. An empty list still yields one row, which is how the scroll
            // listener can reach the end of the list.
            return notifications.size() + 1;
        }

        @Override
        public long getItemId(int position) {
            if (position < notifications.size()) {
                return notifications.get(position).getId();
            } else {
                // Gives the footer a negative id equal to minus its position. With 3 notifications
                // it is -3, so the footer's id changes each time the list grows.
                return -position;
            }
        }
    }

    private void loadNotifications() {
        // Requests a first page of 10 starting from 0. Appends pass the current list size and 20
        // instead, so first and later pages differ in size.
        ApiClient.getInstance().fetchNotifications(0, 10, new ApiCallback<List<Notification>>() {
            @Override
            public void onSuccess(List<Notification> object) {
                // Replaces the whole list, so a refresh drops any pages appended earlier.
                notifications.clear();
                notifications.addAll(object);
                recyclerView.getAdapter().notifyDataSetChanged();
                // Hides the spinner whether the load came from a pull or from onCreate.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                // Treats index 0 as the notice to publish. An empty result leaves the system
                // notice unchanged.
                if (notifications.size() > 0) {
                    Notification msg = notifications.get(0);
                    ChatController.getInstance().updateSystemNotice(msg.getMessage(), 0, ChatTimeFormatter.toTimestamp(msg.getCreatedAt()));
                }
                // The unread count is cleared only when the load succeeds.
                AccountManager.getInstance().clearUnreadNotificationCount();
            }

            @Override
            public void onError(ApiError apiError) {
                Logger.error("NotificationActivity", apiError.getMessage());
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                handleError(apiError);
            }
        });
    }

    private void loadMoreNotifications() {
        // Uses the list size as the start. With 10 items loaded, it asks for 20 more starting at
        // 10.
        ApiClient.getInstance().fetchNotifications(notifications.size(), 20, new ApiCallback<List<Notification>>() {
            @Override
            public void onSuccess(List<Notification> object) {
                // The page is added in the order received, after the existing items.
                notifications.addAll(object);
                // Re-enabled even when the page is empty, so scrolling to the end again sends
                // another request.
                canLoadMore = true;
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onError(ApiError apiError) {
                Logger.error("NotificationActivity", apiError.getMessage());
                // Re-enabled on failure too, so scrolling to the end again retries the append.
                canLoadMore = true;
                handleError(apiError);
            }
        });
    }
}
