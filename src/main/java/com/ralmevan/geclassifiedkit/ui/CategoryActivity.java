/*
 * Shows one classified category as a single scrolling list: a quick-filter bar, a grid of
 * subcategory pairs, then classified listings that load page by page as the user scrolls. onCreate
 * decodes the category from the launching intent, then starts two server calls side by side: the
 * filter form and the first page of listings. Search, filter, single-choice and posting screens
 * return through onActivityResult, which updates the shared keyword, price bounds, filter form and
 * the two quick-filter attributes, then reloads the first page. CategoryAdapter builds its
 * positions from the same shared fields, so any change to filter, pairCount or items must be
 * followed by an adapter notify. Broadcast receivers registered in onCreate and removed in
 * onDestroy patch or drop listings in place when a classified is updated, changes status or is
 * deleted.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.appkit.broadcast.BroadcastHub;
import com.ralmevan.geappkit.listingkit.model.Attribute;
import com.ralmevan.geappkit.listingkit.model.AttributeFormFieldType;
import com.ralmevan.geappkit.listingkit.model.AttributeGroup;
import com.ralmevan.geappkit.listingkit.model.AttributeType;
import com.ralmevan.geappkit.listingkit.model.ListingForm;
import com.ralmevan.geappkit.listingkit.model.Option;
import com.ralmevan.geappkit.listingkit.ui.FilterActivity;
import com.ralmevan.geappkit.listingkit.ui.SingleChoiceActivity;
import com.ralmevan.geappkit.log.Logger;
import com.ralmevan.geappkit.util.NumberUtils;
import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.broadcast.ClassifiedIntents;
import com.ralmevan.geclassifiedkit.model.Category;
import com.ralmevan.geclassifiedkit.model.Classified;
import com.ralmevan.geclassifiedkit.model.Listing;
import com.ralmevan.geclassifiedkit.model.User;
import com.ralmevan.geclassifiedkit.session.AccountManager;
import com.ralmevan.geclassifiedkit.ui.view.ClassifiedViewHolder;
import com.ralmevan.geclassifiedkit.ui.view.FilterHeaderViewHolder;
import com.ralmevan.geclassifiedkit.ui.view.SubcategoryHeaderViewHolder;
import com.ralmevan.geclassifiedkit.ui.view.SubcategoryPairViewHolder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class CategoryActivity extends ApiErrorActivity {

    /**
     * Extra key that holds the category as a JSON string; newIntent writes it and onCreate reads
     * it back with Gson.
     */
    private static final String INTENT_EXTRA_CATEGORY = "co.ralmevan.assistant.category";

    /**
     * Serializes the whole Category, subcategories included, to JSON, so the new screen needs no
     * server call to draw its subcategory grid. Subcategory taps in the adapter call this again to
     * open a child category on a new CategoryActivity.
     */
    public static Intent newIntent(Context context, Category category) {
        Intent intent = new Intent(context, CategoryActivity.class);
        Gson gson = new Gson();
        intent.putExtra(INTENT_EXTRA_CATEGORY, gson.toJson(category, Category.class));
        return intent;
    }

    private FirebaseAnalytics analytics;
    private Category category;

    /**
     * Number of subcategory rows, two subcategories per row, rounded up; zero when the category
     * has none, which also hides the subcategory header.
     */
    private int pairCount;
    private EditText searchField;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefresh;
    private boolean canLoadMore = true;
    // Counts first-page loads, so a next page asked for before the latest one is not appended.
    private int reloads;

    private String keyword;
    private String priceMin;
    private String priceMax;
    /**
     * Filter form from the server, or replaced by the one FilterActivity returns. While it is null
     * the adapter shows no filter bar, and searches send null attribute groups.
     */
    private ListingForm filter;
    /**
     * The first and second single-choice attributes of the filter form, shown as quick filters.
     * They are meant to be the same objects held in filter's groups, so edits made to them reach
     * the search request.
     */
    private Attribute firstChoice;
    private Attribute secondChoice;

    /**
     * Only listings are held here; header rows are not stored, and adapter positions are offset by
     * headerCount() to reach them.
     */
    private ArrayList<Listing> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_category);

        analytics = FirebaseAnalytics.getInstance(this);

        // With no extra, category stays null; later calls such as loadFilters and loadClassifieds
        // read category.getId() without a check.
        String rawCategory = getIntent().getStringExtra(INTENT_EXTRA_CATEGORY);
        if (rawCategory != null) {
            Gson gson = new Gson();
            category = gson.fromJson(rawCategory, Category.class);
            if (category != null && category.getSubcategories() != null) {
                // Integer division rounds up: 5 subcategories give (5 + 1) / 2 = 3 rows, the last
                // holding one; 4 give 2 rows; 0 give 0.
                pairCount = (category.getSubcategories().size() + 1) / 2;
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.view_category_search);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
            actionBar.setDisplayHomeAsUpEnabled(true);

            searchField = actionBar.getCustomView().findViewById(R.id.search_edit_text);
            // The field is not focusable, so a tap opens SearchActivity through the click listener
            // below instead of raising the keyboard here.
            searchField.setFocusable(false);
            searchField.setFocusableInTouchMode(false);

            if (category != null) {
                searchField.setHint(category.getName());
            }

            // Opens the search screen with the current keyword; its result arrives in
            // onActivityResult under request code 0.
            searchField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = SearchActivity.newFilteredIntent(CategoryActivity.this, category, keyword);
                    startActivityForResult(intent, 0);
                }
            });
        }

        recyclerView = findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewHelper.setup(this, recyclerView);
        // The adapter is set before any data arrives; until then it reports only the header rows
        // that pairCount already allows.
        setupAdapter();

        swipeRefresh = findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadClassifieds();
            }
        });

        // Only downward scrolls are checked. The test fires when the last visible row reaches the
        // end: with 15 rows in total, first visible position 9 and 6 rows on screen, 9 + 6 >= 15
        // asks for the next page.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int pastVisibleItemCount = layoutManager.findFirstVisibleItemPosition();
                    // canLoadMore is true when no page request is in flight. Setting it false before
                    // the call stops repeated scroll events from sending duplicate requests. Both
                    // callbacks of loadMoreClassifieds set it back to true.
                    if (canLoadMore) {
                        if ((visibleItemCount + pastVisibleItemCount) >= totalItemCount) {
                            canLoadMore = false;
                            loadMoreClassifieds();
                        }
                    }
                }
            }
        });

        // The spinner is started by hand because the first load is not triggered by a swipe; both
        // callbacks of loadClassifieds turn it off.
        swipeRefresh.setRefreshing(true);
        // The two requests run side by side. If listings return before the filter form, the first
        // page was searched with no attribute groups.
        loadFilters();
        loadClassifieds();

        // Each receiver registered here is unregistered in onDestroy, so the hub keeps no
        // reference to this activity after it is gone.
        BroadcastHub.getInstance().registerReceiver(updateReceiver, new IntentFilter(
                "kUpdateClassifiedSucceedNotification"));
        BroadcastHub.getInstance().registerReceiver(changeReceiver, new IntentFilter(
                "kChangeClassifiedSucceedNotification"));
        BroadcastHub.getInstance().registerReceiver(deleteReceiver, new IntentFilter(
                "kDeleteClassifiedSucceedNotification"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        BroadcastHub.getInstance().unregisterReceiver(updateReceiver);
        BroadcastHub.getInstance().unregisterReceiver(changeReceiver);
        BroadcastHub.getInstance().unregisterReceiver(deleteReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled results change nothing. Request codes are 0 search, 1 full filter, 2 quick
        // filter choice, 3 category picked for posting, 4 classified published.
        if (resultCode != RESULT_OK) return;

        if (requestCode == 0) {
            if (intent == null) {
                return;
            }

            keyword = SearchActivity.getQueryExtra(intent);

            Attribute selected = SearchActivity.getAttributeExtra(intent);
            Option selectedOption = SearchActivity.getAttributeOptionExtra(intent);

            // Copies the search result into the filter form: each query-type attribute takes the
            // keyword as its name, and the attribute whose id matches the one picked in search
            // takes the chosen option.
            if (filter != null) {
                for (AttributeGroup group : filter.getAttributeGroups()) {
                    for (Attribute attribute : group.getAttributes()) {
                        if (attribute.getType() == AttributeType.AttributeTypeQuery.getValue()) {
                            attribute.setName(keyword);
                        }
                        if (selected != null && selectedOption != null &&
                                attribute.getId() == selected.getId()) {
                            attribute.setName(selectedOption.getName());
                            attribute.setDefaultOption(selectedOption);

                            // The quick filters are re-pointed at the matching attribute in the
                            // form, keeping them the same objects the search sends.
                            if (firstChoice != null && attribute.getId() == firstChoice.getId()) {
                                firstChoice = attribute;
                            }
                            if (secondChoice != null && attribute.getId() == secondChoice.getId()) {
                                secondChoice = attribute;
                            }
                        }
                    }
                }
            }

            // Position 0 is redrawn because it holds the filter bar whenever a filter form is
            // loaded.
            searchField.setText(keyword);
            recyclerView.getAdapter().notifyItemChanged(0);

            swipeRefresh.setRefreshing(true);
            loadClassifieds();
        } else if (requestCode == 1) {
            if (intent == null) {
                return;
            }

            // Price bounds stay as text here and are turned into whole numbers only when a search
            // is built.
            priceMin = FilterActivity.getMinimumPrice(intent);
            priceMax = FilterActivity.getMaximumPrice(intent);

            // The returned form replaces the current one entirely, so the old attribute objects
            // are no longer sent with the search.
            filter = FilterActivity.getAttributeSet(intent);
            if (filter != null) {
                for (AttributeGroup group : filter.getAttributeGroups()) {
                    for (Attribute attribute : group.getAttributes()) {
                        // The keyword is taken from FilterActivity only when the form has a
                        // query-type attribute; otherwise the previous keyword is kept.
                        if (attribute.getType() == AttributeType.AttributeTypeQuery.getValue()) {
                            keyword = FilterActivity.getQuery(intent);
                        }
                        // Without this re-pointing, the quick filters would still refer to
                        // attributes of the replaced form, and later quick-filter edits would not
                        // reach the search.
                        if (firstChoice != null && attribute.getId() == firstChoice.getId()) {
                            firstChoice = attribute;
                        }
                        if (secondChoice != null && attribute.getId() == secondChoice.getId()) {
                            secondChoice = attribute;
                        }
                    }
                }
            }

            searchField.setText(keyword);
            recyclerView.getAdapter().notifyItemChanged(0);

            swipeRefresh.setRefreshing(true);
            loadClassifieds();
        } else if (requestCode == 2) {
            if (intent == null) {
                return;
            }

            // The chosen option is written into the matching quick filter in place. Because that
            // object also sits in the filter form's groups, the next search sends it.
            Attribute selected = SingleChoiceActivity.getAttribute(intent);
            if (selected != null) {
                Option option = SingleChoiceActivity.getAttributeOption(intent);
                if (option != null) {
                    if (firstChoice != null && selected.getId() == firstChoice.getId()) {
                        firstChoice.setName(option.getName());
                        firstChoice.setDefaultOption(option);
                    }
                    if (secondChoice != null && selected.getId() == secondChoice.getId()) {
                        secondChoice.setName(option.getName());
                        secondChoice.setDefaultOption(option);
                    }
                } else {
                    // No option returned means the choice was cleared: name and default option are
                    // both reset to null for the matching quick filter.
                    if (firstChoice != null && selected.getId() == firstChoice.getId()) {
                        firstChoice.setName(null);
                        firstChoice.setDefaultOption((Option) null);
                    }
                    if (secondChoice != null && selected.getId() == secondChoice.getId()) {
                        secondChoice.setName(null);
                        secondChoice.setDefaultOption((Option) null);
                    }
                }

                // Nothing is redrawn or reloaded when no attribute comes back.
                recyclerView.getAdapter().notifyItemChanged(0);
                swipeRefresh.setRefreshing(true);
                loadClassifieds();
            }
        } else if (requestCode == 3) {
            if (intent == null) {
                return;
            }
            // A new classified was posted after picking a subcategory; its detail screen opens and
            // this list reloads so the new listing can appear.
            final Classified classified = PostCategoryActivity.readClassified(intent);
            if (classified != null) {
                startActivity(ClassifiedActivity.createIntent(
                        CategoryActivity.this, new Listing(classified)));
                loadClassifieds();

                Bundle bundle = new Bundle();
                bundle.putInt("category_id", category.getId());
                analytics.logEvent("category_publish_listing", bundle);
            }
        } else if (requestCode == 4) {
            if (intent == null) {
                return;
            }
            // Same as request code 3, for a classified published straight from this leaf category.
            final Classified classified = PublishClassifiedActivity.getClassifiedExtra(intent);
            if (classified != null) {
                startActivity(ClassifiedActivity.createIntent(
                        CategoryActivity.this, new Listing(classified)));
                loadClassifieds();

                Bundle bundle = new Bundle();
                bundle.putInt("category_id", category.getId());
                analytics.logEvent("category_publish_listing", bundle);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.category, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation finishes this screen instead of rebuilding its parent.
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == R.id.action_post) {
            if (category != null) {
                // A category with no subcategories can take a listing directly, which needs a
                // signed-in account; otherwise the user first picks a subcategory in
                // PostCategoryActivity.
                if (category.getSubcategories() == null || category.getSubcategories().size() == 0) {
                    if (AccountManager.getInstance().isLoggedIn()) {
                        startActivityForResult(
                                PublishClassifiedActivity.createIntent(CategoryActivity.this, category), 4);
                    } else {
                        // The account screen is started without a request code, so signing in does
                        // not continue on to publishing.
                        startActivity(AccountActivity.createIntent(this));
                    }
                } else {
                    startActivityForResult(
                            PostCategoryActivity.newIntent(CategoryActivity.this, category), 3);
                }

                // The publish tap is logged whichever of the three screens opened, as long as the
                // category is known.
                Bundle bundle = new Bundle();
                bundle.putInt("category_id", category.getId());
                analytics.logEvent("category_publish", bundle);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the data of a shown listing with the updated classified carried by the broadcast.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Work is posted to the UI thread because items and the adapter are read and changed
            // there by every other method.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int classifiedId = ClassifiedIntents.getClassifiedId(intent);
                    // Ids of zero or below are ignored. Only the first listing with a matching id
                    // is handled, then the loop returns.
                    if (classifiedId > 0) {
                        for (Object object : items) {
                            if (object instanceof Listing) {
                                Listing listing = (Listing) object;
                                if (classifiedId == listing.getId()) {
                                    Classified updated = ClassifiedIntents.getClassified(intent);
                                    if (updated != null) {
                                        listing.updateFrom(updated);
                                        recyclerView.getAdapter().notifyDataSetChanged();
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Updates only the status and status text of a matching listing, leaving its other data as it
     * is.
     */
    private BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int classifiedId = ClassifiedIntents.getClassifiedId(intent);
                    if (classifiedId > 0) {
                        for (Object object : items) {
                            if (object instanceof Listing) {
                                Listing listing = (Listing) object;
                                if (classifiedId == listing.getId()) {
                                    listing.setStatus(ClassifiedIntents.getStatus(intent),
                                            ClassifiedIntents.getStatusText(intent));

                                    recyclerView.getAdapter().notifyDataSetChanged();
                                    return;
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Removes a deleted classified from the list when it is currently shown.
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int classifiedId = ClassifiedIntents.getClassifiedId(intent);
                    if (classifiedId > 0) {
                        for (Object object : items) {
                            if (object instanceof Listing) {
                                Listing listing = (Listing) object;
                                if (classifiedId == listing.getId()) {
                                    // The loop returns right after the removal, so the for-each
                                    // iterator is never advanced past the change to the list.
                                    items.remove(listing);
                                    recyclerView.getAdapter().notifyDataSetChanged();

                                    return;
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    private void setupAdapter() {
        CategoryAdapter adapter = new CategoryAdapter();
        // Stable ids come from getItemId below: listing ids for listings and non-positive numbers
        // for header rows.
        adapter.setHasStableIds(true);

        recyclerView.setAdapter(adapter);
    }

    private void loadFilters() {
        int cityId = AccountManager.getInstance().getCityId();
        // Asks for the category's attributes for the filtering use, scoped to the user's city. On
        // failure the filter stays null and the screen shows no filter bar.
        ApiClient.getInstance().fetchCategoryAttributes(category.getId(), "filtering", cityId, new ApiCallback<ListingForm>() {
            @Override
            public void onSuccess(ListingForm value) {
                // Setting filter adds a header row at position 0, so the whole data set is redrawn
                // rather than a single row.
                filter = value;
                findSingleChoices();
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onError(ApiError error) {

            }
        });
    }

    // The first two single-choice attributes are shown as quick filters.
    private void findSingleChoices() {
        // Attributes are gathered in group order, then in attribute order inside each group.
        List<Attribute> values = new ArrayList<>();
        for (AttributeGroup group : filter.getAttributeGroups()) {
            for (Attribute attribute : group.getAttributes()) {
                if (attribute.getFieldType() == AttributeFormFieldType.AttributeFormFieldTypeSingleChoice.getValue()) {
                    values.add(attribute);
                }
            }
        }
        // With one match the second quick filter is cleared; with none both are cleared, so stale
        // choices from a previous form never remain.
        if (values.size() > 0) {
            firstChoice = values.get(0);
            if (values.size() > 1) {
                secondChoice = values.get(1);
            } else {
                secondChoice = null;
            }
        } else {
            firstChoice = null;
            secondChoice = null;
        }

        invalidateOptionsMenu();
    }

    /**
     * Loads the first page and replaces the list. Each call bumps reloads, which makes any
     * next-page request still in flight drop its result.
     */
    private void loadClassifieds() {
        reloads++;
        // Empty or null bounds are sent as 0. A bound with a decimal part is cut to its whole
        // part, and one beyond int range is held at Integer.MAX_VALUE.
        int priceMinInt = 0;
        int priceMaxInt = 0;
        if (!TextUtils.isEmpty(priceMin)) {
            priceMinInt = (int) Double.parseDouble(NumberUtils.cleanNumber(priceMin));
        }
        if (!TextUtils.isEmpty(priceMax)) {
            priceMaxInt = (int) Double.parseDouble(NumberUtils.cleanNumber(priceMax));
        }

        List<AttributeGroup> filterGroups = null;
        if (filter != null) {
            filterGroups = filter.getAttributeGroups();
        }

        // Offset 0 and page size 10; next pages use page size 20, starting after the listings
        // already held.
        ApiClient.getInstance().searchClassifieds(keyword, category.getId(),
                priceMinInt, priceMaxInt, filterGroups, 0, 10, new ApiCallback<List<Listing>>() {
            @Override
            public void onSuccess(List<Listing> classifieds) {
                // The list is cleared and refilled in one step, so a pull to refresh never shows
                // duplicates.
                items.clear();
                items.addAll(classifieds);

                recyclerView.getAdapter().notifyDataSetChanged();
                // The spinner is stopped on success and on error alike, so it never stays spinning
                // after a failed load.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }

            @Override
            public void onError(ApiError error) {
                Logger.error("CategoryActivity", error.getMessage());

                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                handleError(error);
            }
        });
    }

    /**
     * Fetches the page that follows the listings already held, using the same keyword, price and
     * filter as the first page.
     */
    private void loadMoreClassifieds() {
        int priceMinInt = 0;
        int priceMaxInt = 0;
        if (!TextUtils.isEmpty(priceMin)) {
            priceMinInt = (int) Double.parseDouble(NumberUtils.cleanNumber(priceMin));
        }
        if (!TextUtils.isEmpty(priceMax)) {
            priceMaxInt = (int) Double.parseDouble(NumberUtils.cleanNumber(priceMax));
        }
        // The offset is the number of listings held: after a first page of 10 it is 10, and after
        // a next page of 20 it is 30.
        int offset = 0;
        for (Object object : items) {
            if (object instanceof Listing) {
                offset++;
            }
        }

        List<AttributeGroup> filterGroups = null;
        if (filter != null) {
            filterGroups = filter.getAttributeGroups();
        }

        // The reload count is captured when the request starts. If loadClassifieds runs before
        // this answer arrives, reloads has moved on, say from 3 to 4, and the page is dropped
        // instead of being added after a different search.
        final int reload = reloads;
        ApiClient.getInstance().searchClassifieds(keyword, category.getId(),
                priceMinInt, priceMaxInt, filterGroups,
                offset, 20, new ApiCallback<List<Listing>>() {
                    @Override
                    public void onSuccess(List<Listing> classifieds) {
                        if (reload == reloads) {
                            items.addAll(classifieds);
                        }
                        // The flag is reset even when the page is dropped, so scrolling can ask
                        // for a page again.
                        canLoadMore = true;
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }

                    @Override
                    public void onError(ApiError error) {
                        Logger.error("CategoryActivity", error.getMessage());
                        canLoadMore = true;
                        handleError(error);
                    }
                });
    }

    /**
     * Rows run in a fixed order: filter bar when a form is loaded, subcategory header when there
     * are subcategories, pairCount subcategory rows, then one row per listing.
     */
    private class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
            LayoutInflater inflater = LayoutInflater.from(CategoryActivity.this);
            // Types 3, 0 and 1 are matched first; any other type, which getItemViewType gives only
            // as 2, gets a subcategory pair holder.
            if (itemType == 3) {
                return new ClassifiedViewHolder(inflater, parent);
            } else if (itemType == 0) {
                return new FilterHeaderViewHolder(inflater, parent);
            } else if (itemType == 1) {
                return new SubcategoryHeaderViewHolder(inflater, parent);
            }
            return new SubcategoryPairViewHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Works out the view type again for this position, so it reflects the current filter
            // and pairCount.
            int itemType = getItemViewType(position);
            if (itemType == 3) {
                // Listing rows sit after all header rows: with 5 headers, position 5 shows
                // items.get(0).
                final Listing listing = items.get(position - headerCount());
                ClassifiedViewHolder itemHolder = (ClassifiedViewHolder) holder;
                itemHolder.bind(listing);

                final User user = listing.getUser();
                // Listeners are set on each bind so they capture the listing and user now bound to
                // this holder.
                itemHolder.getSellerView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = UserActivity.createIntentForSimpleUser(CategoryActivity.this, user);
                        startActivity(intent);
                    }
                });

                itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = ClassifiedActivity.createIntent(CategoryActivity.this, listing);
                        startActivity(intent);
                    }
                });
            } else if (itemType == 0) {
                // The quick filters are read from the fields when clicked, not when bound, so a
                // tap always opens the current attribute.
                FilterHeaderViewHolder filterHolder = (FilterHeaderViewHolder) holder;
                filterHolder.bind(firstChoice, secondChoice);

                // Quick-filter picks come back under request code 2; the full filter screen below
                // returns under code 1.
                filterHolder.getFirstChoiceView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = SingleChoiceActivity.createIntent(CategoryActivity.this, firstChoice, -1);
                        startActivityForResult(intent, 2);
                    }
                });

                filterHolder.getSecondChoiceView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = SingleChoiceActivity.createIntent(CategoryActivity.this, secondChoice, -1);
                        startActivityForResult(intent, 2);
                    }
                });

                filterHolder.getFilterView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = FilterActivity.newIntent(CategoryActivity.this,
                                keyword, priceMin, priceMax, filter, 16.0F, 15.0F);
                        startActivityForResult(intent, 1);
                    }
                });
            } else if (itemType == 2) {
                // Pair rows start after the top headers. With a filter loaded and 5 subcategories,
                // top headers are 2, so positions 2, 3 and 4 map to rows 0, 1 and 2, which show
                // subcategories 0 and 1, 2 and 3, then 4 alone.
                int actualPosition = (position - topHeaderCount());
                final Category first = category.getSubcategories().get(actualPosition * 2);
                Category second = null;
                // For an odd count the last row has no second subcategory: row 2 of 5 checks 5 <
                // 5, which is false, so second stays null.
                if ((actualPosition * 2 + 1) < category.getSubcategories().size()) {
                    second = category.getSubcategories().get(actualPosition * 2 + 1);
                }

                SubcategoryPairViewHolder normalHolder = (SubcategoryPairViewHolder) holder;
                normalHolder.bind(first, second);

                normalHolder.getFirstView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = CategoryActivity.newIntent(CategoryActivity.this, first);
                        startActivity(intent);
                    }
                });

                // The nullable local is copied to a final one so the click listener can capture
                // it.
                final Category finalSecond = second;
                if (finalSecond != null) {
                    normalHolder.getSecondView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = CategoryActivity.newIntent(CategoryActivity.this, finalSecond);
                            startActivity(intent);
                        }
                    });
                }
            }
        }

        // 0: filter bar, 1: subcategory header, 2: pair of subcategories, 3: classified
        @Override
        public int getItemViewType(int position) {
            // Example with a filter and 3 pair rows: headerCount is 5, position 0 is the filter
            // bar, position 1 equals topHeaderCount() - 1 and is the subcategory header, positions
            // 2 to 4 are pairs, and 5 onward are listings. With no filter, position 0 becomes the
            // subcategory header.
            if (position < headerCount()) {
                if (filter != null && position == 0) {
                    return 0;
                } else if (pairCount > 0 && position == topHeaderCount() - 1) {
                    return 1;
                }
                return 2;
            }
            return 3;
        }

        @Override
        public int getItemCount() {
            return items.size() + headerCount();
        }

        @Override
        public long getItemId(int position) {
            if (position < headerCount()) {
                // Header rows get ids 0, -1, -2 and so on, one per position, so no two header rows
                // share an id.
                return -position;
            }

            Listing listing = items.get(position - headerCount());
            return listing.getId();
        }

        /**
         * Number of rows before the first listing: the top headers plus one row per subcategory
         * pair.
         */
        private int headerCount() {
            return topHeaderCount() + pairCount;
        }

        /**
         * Counts up to two rows: the filter bar when a form is loaded, and the subcategory header
         * when there is at least one pair row.
         */
        private int topHeaderCount() {
            int count = 0;

            if (filter != null) {
                count++;
            }
            if (pairCount > 0) {
                count++;
            }

            return count;
        }
    }
}
