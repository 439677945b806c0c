/*
 * Shows the signed-in account's own classified listings in a swipe-to-refresh list with paging. A
 * refresh fetches the first ten listings and replaces the list. Scrolling to the end fetches up to
 * twenty more, starting at the current list size, and appends them unless a refresh started
 * meanwhile. Three broadcasts keep the loaded listings in step with changes made elsewhere: an
 * update copies new classified data into the matching listing, a status change sets its status,
 * and a delete removes it. Tapping a row opens the listing, and tapping its seller opens that
 * user.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
import com.ralmevan.geappkit.appkit.broadcast.BroadcastHub;
import com.ralmevan.geappkit.log.Logger;
import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.model.Classified;
import com.ralmevan.geclassifiedkit.model.Listing;
import com.ralmevan.geclassifiedkit.model.User;
import com.ralmevan.geclassifiedkit.broadcast.ClassifiedIntents;
import com.ralmevan.geclassifiedkit.session.AccountManager;
import com.ralmevan.geclassifiedkit.ui.view.ClassifiedViewHolder;

import java.util.ArrayList;
import java.util.List;

public class PublishedActivity extends ApiErrorActivity {

  private RecyclerView recyclerView;
  private LinearLayoutManager layoutManager;

  private SwipeRefreshLayout refreshLayout;
  /**
   * Cleared by the scroll listener before a page request and set again by both callbacks, so only
   * one next-page request runs at a time.
   */
  private boolean canLoadMore = true;
  // Counts first-page loads, so a next page asked for before the latest one is not appended.
  private int reloads;

  /**
   * Backing list shared by the adapter, both load callbacks and all three receivers.
   */
  private ArrayList<Listing> classifieds = new ArrayList<>();

  /**
   * Reads straight from classifieds and keeps no copy, so every change to that list must be
   * followed by notifyDataSetChanged.
   */
  private class PublishedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(PublishedActivity.this);
      return new ClassifiedViewHolder(inflater, parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      final Listing listing = classifieds.get(position);

      ClassifiedViewHolder viewHolder = (ClassifiedViewHolder) holder;
      viewHolder.bind(listing);

      // Listing and user are captured at each bind, so a recycled holder's listeners point at the
      // listing it currently shows.
      final User user = listing.getUser();
      viewHolder.getSellerView().setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = UserActivity.createIntentForSimpleUser(PublishedActivity.this, user);
          startActivity(intent);
        }
      });

      viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = ClassifiedActivity.createIntent(PublishedActivity.this, listing);
          startActivity(intent);
        }
      });
    }

    @Override
    public int getItemCount() {
      return classifieds.size();
    }

    /**
     * Listing ids serve as the stable ids enabled in setupAdapter, so they must be unique within
     * the list.
     */
    @Override
    public long getItemId(int position) {
      return classifieds.get(position).getId();
    }

  }

  public static Intent createIntent(Context context) {
    Intent intent = new Intent(context, PublishedActivity.class);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_published);

    androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    recyclerView = (RecyclerView) findViewById(R.id.published_recycler_view);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    RecyclerViewHelper.setup(this, recyclerView);

    setupAdapter();

    refreshLayout = (SwipeRefreshLayout) findViewById(R.id.published_swipe_refresh_layout);
    refreshLayout.setColorSchemeResources(R.color.swipe_refresh_color, R.color.swipe_refresh_color, R.color.swipe_refresh_color);
    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        loadClassifieds();
      }
    });

    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Load the next page once the end of the list is reached while scrolling down.
        if (dy > 0) {
          int visibleItemCount = layoutManager.getChildCount();
          int totalItemCount = layoutManager.getItemCount();
          int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

          // Example: with 5 rows on screen and the first at position 5 of 10, 5 + 5 >= 10 starts
          // one request; canLoadMore is cleared first so further scroll events don't start
          // another.
          if (canLoadMore && (visibleItemCount + pastVisibleItems) >= totalItemCount) {
            canLoadMore = false;
            loadMoreClassifieds();
          }
        }
      }
    });

    // The spinner is turned on by hand for the first load because setRefreshing does not fire
    // onRefresh; the load callbacks turn it off.
    refreshLayout.setRefreshing(true);
    loadClassifieds();

    // Each receiver is registered here and unregistered in onDestroy.
    BroadcastHub.getInstance().registerReceiver(updateReceiver, new IntentFilter("kUpdateClassifiedSucceedNotification"));
    BroadcastHub.getInstance().registerReceiver(changeReceiver, new IntentFilter("kChangeClassifiedSucceedNotification"));
    BroadcastHub.getInstance().registerReceiver(deleteReceiver, new IntentFilter("kDeleteClassifiedSucceedNotification"));
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    BroadcastHub.getInstance().unregisterReceiver(updateReceiver);
    BroadcastHub.getInstance().unregisterReceiver(changeReceiver);
    BroadcastHub.getInstance().unregisterReceiver(deleteReceiver);
  }

  private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Ids of zero or below are ignored; the search stops at the first listing with the id,
          // and only a non-null classified in the intent changes it.
          int id = ClassifiedIntents.getClassifiedId(intent);
          if (id > 0) {
            for (Listing listing : classifieds) {
              if (id == listing.getId()) {
                Classified classified = ClassifiedIntents.getClassified(intent);
                if (classified != null) {
                  listing.updateFrom(classified);
                  recyclerView.getAdapter().notifyDataSetChanged();
                }
                break;
              }
            }
          }
        }
      });
    }
  };

  private BroadcastReceiver changeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          int id = ClassifiedIntents.getClassifiedId(intent);
          if (id > 0) {
            for (Listing listing : classifieds) {
              if (id == listing.getId()) {
                listing.setStatus(ClassifiedIntents.getStatus(intent), ClassifiedIntents.getStatusText(intent));
                recyclerView.getAdapter().notifyDataSetChanged();
                break;
              }
            }
          }
        }
      });
    }
  };

  private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          int id = ClassifiedIntents.getClassifiedId(intent);
          if (id > 0) {
            for (Listing listing : classifieds) {
              if (id == listing.getId()) {
                // Breaking right after the removal keeps the for-each iterator from advancing over
                // the changed list, which would throw ConcurrentModificationException.
                classifieds.remove(listing);
                recyclerView.getAdapter().notifyDataSetChanged();
                break;
              }
            }
          }
        }
      });
    }
  };

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returns true without inflating anything, so the only action handled is the home-as-up arrow
    // below.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      finish();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  private void setupAdapter() {
    PublishedAdapter adapter = new PublishedAdapter();
    adapter.setHasStableIds(true);
    recyclerView.setAdapter(adapter);
  }

  private void loadClassifieds() {
    // Bumping reloads makes loadMoreClassifieds drop any page that is still in flight.
    reloads++;
    int userId = AccountManager.getInstance().getAccount().getId();

    // Offset 0 and limit 10: this first page replaces everything loaded so far, including appended
    // pages.
    ApiClient.getInstance().fetchUserClassifieds(userId, 0, 10, new ApiCallback<List<Listing>>() {
      @Override
      public void onSuccess(List<Listing> publishedClassifieds) {
        classifieds.clear();
        classifieds.addAll(publishedClassifieds);
        recyclerView.getAdapter().notifyDataSetChanged();

        // Ends the spinner whether the load came from a swipe or from onCreate.
        if (refreshLayout.isRefreshing()) {
          refreshLayout.setRefreshing(false);
        }
      }

      @Override
      public void onError(ApiError error) {
        Logger.error("PublishedActivity", error.getMessage());

        if (refreshLayout.isRefreshing()) {
          refreshLayout.setRefreshing(false);
        }

        handleError(error);
      }
    });
  }

  private void loadMoreClassifieds() {
    int userId = AccountManager.getInstance().getAccount().getId();

    final int reload = reloads;
    // The offset is the current count, so with 10 loaded the request asks for up to 20 listings
    // starting at position 10.
    ApiClient.getInstance().fetchUserClassifieds(userId, classifieds.size(), 20, new ApiCallback<List<Listing>>() {
      @Override
      public void onSuccess(List<Listing> moreClassifieds) {
        // Example: this request captures reload 1, then a swipe raises reloads to 2, so the stale
        // page is not appended to the fresh list; canLoadMore is restored either way.
        if (reload == reloads) {
          classifieds.addAll(moreClassifieds);
        }
        canLoadMore = true;
        recyclerView.getAdapter().notifyDataSetChanged();
      }

      @Override
      public void onError(ApiError error) {
        Logger.error("PublishedActivity", error.getMessage());

        // Re-enabling paging lets the next scroll to the end retry the request.
        canLoadMore = true;
        handleError(error);
      }
    });
  }

}
