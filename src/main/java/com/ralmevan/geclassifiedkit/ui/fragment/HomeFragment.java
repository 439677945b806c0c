/*
 * Shows a home feed of recommended listings for the user's city, wires the action bar's website
 * button and search field, and can show header rows above the listings: a looping banner pager, a
 * paged category grid and one ad row. Loading runs in order: categories first, then banners and
 * the first page of listings. Further pages are appended as the list is scrolled to its end. The
 * fields banners, classifieds and featuredBanner, together with the native ad manager's state,
 * decide the row layout that ListingAdapter works out on each call, so each change to them is
 * followed by notifyDataSetChanged. Broadcast receivers live only as long as the view and keep the
 * list in step with account, publish, edit, status and delete events.
 */
package com.ralmevan.geclassifiedkit.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.ads.NativeAd;
import com.ralmevan.ads.manager.FacebookBannerAdManager;
import com.ralmevan.ads.adapter.FacebookBannerAdViewHolder;
import com.ralmevan.geappkit.ads.model.FeaturedBanner;
import com.ralmevan.geappkit.ad.ui.holder.FeaturedBannerViewHolder;
import com.ralmevan.geappkit.appkit.broadcast.BroadcastHub;
import com.ralmevan.geappkit.log.Logger;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.util.ViewUtils;
import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.broadcast.ClassifiedIntents;
import com.ralmevan.geclassifiedkit.model.Banner;
import com.ralmevan.geclassifiedkit.model.Category;
import com.ralmevan.geclassifiedkit.model.City;
import com.ralmevan.geclassifiedkit.model.Classified;
import com.ralmevan.geclassifiedkit.model.Listing;
import com.ralmevan.geclassifiedkit.model.User;
import com.ralmevan.geclassifiedkit.session.AccountManager;
import com.ralmevan.geclassifiedkit.session.CategoryManager;
import com.ralmevan.geclassifiedkit.session.CountryManager;
import com.ralmevan.geclassifiedkit.ui.CityActivity;
import com.ralmevan.geclassifiedkit.ui.ClassifiedActivity;
import com.ralmevan.geclassifiedkit.ui.SearchActivity;
import com.ralmevan.geclassifiedkit.ui.UserActivity;
import com.ralmevan.geclassifiedkit.ui.view.BannerViewHolder;
import com.ralmevan.geclassifiedkit.ui.view.CategoryPagerViewHolder;
import com.ralmevan.geclassifiedkit.ui.view.ClassifiedViewHolder;
import com.ralmevan.geclassifiedkit.ui.view.CycleCircleIndicator;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * All state is held in instance fields, so it outlives a rebuilt view while the fragment instance
 * is kept; only the listing list is also carried through saved instance state.
 */
public class HomeFragment extends ResumeTrackingFragment {
    private static final String TAG = "HomeFragment";
    /**
     * Bundle key under which onSaveInstanceState stores listings as JSON strings and
     * onActivityCreated reads them back.
     */
    private static final String kClassifiedsKey = "co.ralmevan.assistant.simple_classifieds";

    /**
     * Created up front so stopAutoScroll, which onPause calls, always has a timer to cancel, even
     * when auto-scroll never started; startAutoScroll replaces it.
     */
    private Timer autoScrollTimer = new Timer();
    private FirebaseAnalytics analytics;

    private Button openWebsiteButton;
    private TextView cityLabel;
    private EditText searchField;

    private RecyclerView recyclerView;
    private ViewPager categoryPager;
    /**
     * bannerPager and pageIndicator are taken from the banner row's holder when that row is bound,
     * and stay null until then; the scroll task and the page listener read them.
     */
    private ViewPager bannerPager;
    private CycleCircleIndicator pageIndicator;
    private CategoryPagerAdapter categoryAdapter;
    private BannerPagerAdapter bannerAdapter;
    /**
     * Kept as a field so the scroll listener can read the visible positions and the item count.
     */
    private LinearLayoutManager layoutManager;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Cleared when a next-page request starts and set again when it ends, on success or error, so
     * scrolling starts at most one such request at a time.
     */
    private boolean canLoadMore = true;
    // Counts first-page loads, so a next page asked for before the latest one is not appended.
    private int reloads;
    /**
     * 0 means no city read yet; onViewCreated uses that to tell the first view creation from a
     * later one.
     */
    private int cityId = 0;
    /**
     * Set by onViewCreated when the account's city differs from the one last used; onResume
     * consumes it and reloads the listings.
     */
    private boolean cityChanged = false;

    /**
     * Fetched banners padded with one extra copy at each end (see loadBanners), so n real banners
     * give n + 2 entries; an empty list means no banner row.
     */
    private List<Banner> banners = new ArrayList<Banner>();

    /**
     * Listings shown below the header rows, in server order; a row position minus headerCount
     * indexes into this list.
     */
    private ArrayList<Listing> classifieds = new ArrayList<Listing>();

    /**
     * First ad returned by fetchAds, or null; it fills the ad row only while no native ad is
     * loaded.
     */
    private FeaturedBanner featuredBanner;

    /**
     * The arguments bundle is empty; the fragment reads its state from the managers and its own
     * fields.
     */
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the host activity call this fragment's onCreateOptionsMenu and
        // onOptionsItemSelected.
        setHasOptionsMenu(true);

        analytics = FirebaseAnalytics.getInstance(getActivity());

        Logger.debug(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.debug(TAG, "onDestroy");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.debug(TAG, "onCreateView");

        // The host must be an AppCompatActivity, or this cast throws a ClassCastException.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if(null != actionBar) {
            actionBar.setCustomView(R.layout.home_action_bar);
            // Show only the custom view
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            View customView = actionBar.getCustomView();
            openWebsiteButton = (Button) customView.findViewById(R.id.website_button);
            cityLabel = (TextView) customView.findViewById(R.id.city_text_view);
            searchField = (EditText) customView.findViewById(R.id.search_edit_text);

            // Where isMalaysiaOrAustralia holds, a signed-out user is sent to pick a city with
            // request code 0, which onActivityResult handles. Everyone else opens the API base URL
            // in a browser and logs an open_website event with an empty bundle.
            openWebsiteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(CountryManager.getInstance().isMalaysiaOrAustralia()) {
                        if (AccountManager.getInstance().isLoggedIn()) {
                            Uri webpage = Uri.parse(CountryManager.getInstance().getApiUrl())
                                    .buildUpon().build();
                            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                            startActivity(intent);

                            Bundle bundle = new Bundle();
                            analytics.logEvent("open_website", bundle);
                        } else {
                            Intent intent = CityActivity.createIntent(getActivity());
                            startActivityForResult(intent, 0);
                        }
                    } else {
                        Uri webpage = Uri.parse(CountryManager.getInstance().getApiUrl())
                                .buildUpon().build();
                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                        startActivity(intent);

                        Bundle bundle = new Bundle();
                        analytics.logEvent("open_website", bundle);
                    }
                }
            });

            // The field works as a button: tapping it opens the search screen instead of taking
            // typed text here.
            searchField.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = SearchActivity.newIntent(getActivity());
                    startActivity(intent);
                }
            });
        }

        // Must run after the action bar block, because it writes to cityLabel, which that block
        // looks up.
        updateCityLabel();

        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Logger.debug(TAG, "onViewCreated");

        // On the first view creation the account's city is just copied. When the view is rebuilt
        // for an instance that kept its fields, a different account city also sets cityChanged.
        // Example: cityId 5 with the account now on 7 gives cityId 7 and cityChanged true, and
        // onResume then reloads.
        if (cityId == 0) {
            cityId = AccountManager.getInstance().getCityId();
        } else {
            if (cityId != AccountManager.getInstance().getCityId()) {
                cityId = AccountManager.getInstance().getCityId();
                cityChanged = true;
            }
        }

        // These adapters use the child fragment manager because their pages are fragments nested
        // in this one; they are rebuilt for each new view.
        bannerAdapter = new BannerPagerAdapter(getChildFragmentManager());
        categoryAdapter = new CategoryPagerAdapter(getChildFragmentManager());

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The recycler and its layout manager must be set up before setupAdapters, which attaches
        // the list adapter.
        RecyclerViewHelper.setup(getContext(), recyclerView);

        setupAdapters();

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.refresh_color, R.color.refresh_color, R.color.refresh_color);
        // A pull to refresh replaces the whole list with a fresh first page.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadClassifieds();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int visibleItemCount, totalItemCount, pastVisibleItems;
                // Only a downward scroll can reach the end. Example: 5 rows visible from position
                // 15 out of 20 gives 5 + 15 >= 20, so the next page is asked for. canLoadMore is
                // cleared first, so later scroll events do not ask again before that request ends.
                if(dy > 0) {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                    if (canLoadMore) {
                        if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                            canLoadMore = false;
                            loadMoreClassifieds();
                        }
                    }
                }
            }
        });

        // Registered here and removed in onDestroyView, so the receivers run only while there is a
        // view for them to update.
        BroadcastHub.getInstance().registerReceiver(accountChangedReceiver, new IntentFilter("kAccountManagerChangedNotification"));
        BroadcastHub.getInstance().registerReceiver(publishReceiver, new IntentFilter("kPublishClassifiedSucceedNotification"));
        BroadcastHub.getInstance().registerReceiver(updateReceiver, new IntentFilter("kUpdateClassifiedSucceedNotification"));
        BroadcastHub.getInstance().registerReceiver(changeReceiver, new IntentFilter("kChangeClassifiedSucceedNotification"));
        BroadcastHub.getInstance().registerReceiver(deleteReceiver, new IntentFilter("kDeleteClassifiedSucceedNotification"));
        BroadcastHub.getInstance().registerReceiver(adLoadedReceiver, new IntentFilter("kNativeBannerAdLoadedNotification"));

        // The featured banner is fetched for each new view, separately from categories; when it
        // arrives it can add the ad row.
        loadFeaturedBanner();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug(TAG, "onActivityCreated");

        // Adds the listings saved by onSaveInstanceState to the list. With a non-empty list,
        // onResume then skips its first-page load, unless the city changed or categories are
        // missing.
        if (savedInstanceState != null) {
            List<String> sourceData = savedInstanceState.getStringArrayList(kClassifiedsKey);
            if (sourceData != null) {
                Gson gson = new Gson();
                for (String json : sourceData) {
                    Listing listing = gson.fromJson(json, Listing.class);
                    classifieds.add(listing);
                }
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        Logger.debug(TAG, "onViewStateRestored");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Logger.debug(TAG, "onSaveInstanceState");

        // At most the first 50 listings are saved. After a restore, paging goes on from offset 50,
        // because loadMoreClassifieds uses the list size as its offset.
        int max = 50;
        ArrayList<String> jsonClassifieds = new ArrayList<>();
        Gson gson = new Gson();
        for(Listing classified : classifieds) {
            jsonClassifieds.add(gson.toJson(classified, Listing.class));
            if (jsonClassifieds.size() >= max) {
                break;
            }
        }

        savedInstanceState.putStringArrayList(kClassifiedsKey, jsonClassifieds);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Logger.debug(TAG, "onDestroyView");

        // Must match the registrations in onViewCreated; each receiver is a field, so the same
        // object is passed to unregisterReceiver.
        BroadcastHub.getInstance().unregisterReceiver(accountChangedReceiver);
        BroadcastHub.getInstance().unregisterReceiver(publishReceiver);
        BroadcastHub.getInstance().unregisterReceiver(updateReceiver);
        BroadcastHub.getInstance().unregisterReceiver(changeReceiver);
        BroadcastHub.getInstance().unregisterReceiver(deleteReceiver);
        BroadcastHub.getInstance().unregisterReceiver(adLoadedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.debug(TAG, "onResume");

        // There are three cases. A changed city reloads the listings. Missing categories start the
        // full chain of categories, then banners and listings. Otherwise listings load only when
        // the list is empty, so a restored or kept list is shown as it is.
        if (cityChanged) {
            cityChanged = false;
            Logger.debug(TAG, "CityChanged");

            // Turns the spinner on; the callbacks in loadClassifieds turn it off.
            refreshLayout.setRefreshing(true);
            loadClassifieds();
            Logger.debug(TAG, "reloadClassifieds");
        } else {
            List<Category> categories = CategoryManager.getInstance().getCategories();
            if (categories == null) {
                loadCategories();
            } else {
                if (classifieds.size() <= 0) {
                    refreshLayout.setRefreshing(true);
                    loadClassifieds();
                    Logger.debug(TAG, "reloadClassifieds");
                }
            }
        }

        // More than 3 entries means at least two real banners after padding; with only one there
        // is nothing to scroll to.
        if (banners.size() > 3) {
            startAutoScroll();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Logger.debug(TAG, "onPause");

        // Dont forget stop autoScroll for pager
        stopAutoScroll();
    }

    @Override
    public void onStart() {
        super.onStart();

        Logger.debug(TAG, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();

        Logger.debug(TAG, "onStop");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Logger.debug(TAG, "onAttach");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Logger.debug(TAG, "onDetach");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the city picker's request code 0 is handled; a cancelled result or missing data
        // leaves the state unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == 0) {
            if (data == null) {
                return;
            }

            City city = CityActivity.getCity(data);
            // Picking the same city again does nothing. A new city is saved to the account, shown
            // in the label, and triggers a fresh first page.
            if (cityId != city.getId()) {
                cityId = city.getId();

                AccountManager.getInstance().setCity(city);
                updateCityLabel();

                refreshLayout.setRefreshing(true);
                loadClassifieds();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // ListingAdapter
    // /////////////////////////////////////////////////////////////////////////////////
    private class ListingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Counts the rows before the listings: the category row always, a banner row when banners
         * is non-empty, and one ad row when a native ad is loaded or featuredBanner is set.
         * Example: banners present, no native ad and featuredBanner set gives 3.
         */
        private int headerCount() {
            if (banners.isEmpty()) {
                if (FacebookBannerAdManager.getInstance().isAdLoaded()) {
                    return 2;
                } else if (featuredBanner != null) {
                    return 2;
                } else {
                    return 1;
                }
            } else {
                if (FacebookBannerAdManager.getInstance().isAdLoaded()) {
                    return 3;
                } else if (featuredBanner != null) {
                    return 3;
                } else {
                    return 2;
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(HomeFragment.this.getContext());
            // View types are 0 for the banner pager, 1 for the category pager, 2 for the native ad
            // and 3 for the featured banner; any other type is a listing, and getItemViewType uses
            // 4 for those.
            if (viewType == 0) {
                return new BannerViewHolder(inflater, parent);
            } else if (viewType == 1) {
                return new CategoryPagerViewHolder(inflater, parent);
            } else if (viewType == 2) {
                FacebookBannerAdViewHolder adViewHolder = new FacebookBannerAdViewHolder(inflater, parent);
                return adViewHolder;
            } else if (viewType == 3) {
                FeaturedBannerViewHolder adViewHolder = new FeaturedBannerViewHolder(inflater, parent);
                return adViewHolder;
            } else {
                return new ClassifiedViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // bannerPager is reassigned on every bind, so the scroll task and the page listener
            // act on the holder last bound. The adapter, the listener and the indicator are set up
            // only when that pager has no adapter yet.
            if (getItemViewType(position) == 0) {
                BannerViewHolder viewHolder = (BannerViewHolder) holder;
                bannerPager = viewHolder.getPager();
                if (bannerPager.getAdapter() == null) {
                    bannerPager.setAdapter(bannerAdapter);
                    // Item 1 is the first real banner, because item 0 is the padding copy of the
                    // last one.
                    bannerPager.setCurrentItem(1, false);
                    // Removing first keeps the listener from being added twice to the same pager.
                    bannerPager.removeOnPageChangeListener(bannerPageListener);
                    bannerPager.addOnPageChangeListener(bannerPageListener);
                    pageIndicator = viewHolder.getIndicator();
                    // The indicator counts real banners only, which is the list size minus the two
                    // padding entries; with one real banner it is hidden and nothing scrolls.
                    pageIndicator.setNumberOfPages(banners.size() - 2);
                    pageIndicator.setCurrentPage(0);
                    if (banners.size() <= 3) {
                        pageIndicator.setVisibility(View.INVISIBLE);
                    } else {
                        startAutoScroll();
                    }
                }
            } else if (getItemViewType(position) == 1) {
                // The category pager is filled only once categories are loaded and non-empty,
                // since CategoryPagerAdapter.getCount reads the list without a null check.
                if(CategoryManager.getInstance().getCategories() != null && CategoryManager.getInstance().getCategories().size() > 0) {
                    CategoryPagerViewHolder viewHolder = (CategoryPagerViewHolder) holder;
                    categoryPager = viewHolder.getPager();
                    if (categoryPager.getAdapter() == null) {
                        categoryPager.setAdapter(categoryAdapter);

                        viewHolder.getIndicator().setViewPager(categoryPager);
                    }
                }
            } else if (getItemViewType(position) == 2) {
                FacebookBannerAdViewHolder viewHolder = (FacebookBannerAdViewHolder) holder;
                // Binds only when the manager holds an ad at this moment; the row's type itself
                // comes from isAdLoaded.
                NativeAd ad = FacebookBannerAdManager.getInstance().getNativeAd();
                if (ad != null) {
                    viewHolder.bind(ad, HomeFragment.this.getActivity());
                }
            } else if(getItemViewType(position) == 3) {
                FeaturedBannerViewHolder viewHolder = (FeaturedBannerViewHolder) holder;
                viewHolder.bind(featuredBanner);
                // A tap opens the banner's URL and reports the access through accessAd; both
                // callbacks ignore the result. The listener reads the featuredBanner field when it
                // is tapped.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Uri webpage = Uri.parse(featuredBanner.getUrl()).buildUpon().build();
                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                        HomeFragment.this.startActivity(intent);

                        ApiClient.getInstance().accessAd(featuredBanner.getId(), new ApiCallback<String>() {
                            @Override
                            public void onSuccess(String object) {

                            }

                            @Override
                            public void onError(ApiError error) {

                            }
                        });
                    }
                });
            } else {
                // The header rows are skipped: with 3 header rows, row 5 shows classifieds.get(2).
                final Listing classified = classifieds.get(position - headerCount());
                ClassifiedViewHolder viewHolder = (ClassifiedViewHolder) holder;
                viewHolder.bind(classified);

                // Captured per bind, so a tap on the seller opens the user of the listing this
                // holder shows.
                final User user = classified.getUser();
                viewHolder.getSellerView().setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = UserActivity.createIntentForSimpleUser(HomeFragment.this.getActivity(), user);
                        HomeFragment.this.startActivity(intent);
                    }
                });

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = ClassifiedActivity.createIntent(HomeFragment.this.getActivity(), classified);
                        HomeFragment.this.startActivity(intent);
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Header order is the banner row (if any), then the category row, then the ad row. The
            // ad row is type 2 when a native ad is loaded and type 3 otherwise. Example: with no
            // banners, row 0 is the category row and row 1 the ad row.
            if (position < headerCount()) {
                if (banners.isEmpty()) {
                    if (position == 0) {
                        return 1;
                    } else {
                        if (FacebookBannerAdManager.getInstance().isAdLoaded()) {
                            return 2;
                        } else {
                            return 3;
                        }
                    }
                } else {
                    if (position == 0) {
                        return 0;
                    } else if (position == 1) {
                        return 1;
                    } else {
                        if (FacebookBannerAdManager.getInstance().isAdLoaded()) {
                            return 2;
                        } else {
                            return 3;
                        }
                    }
                }
            } else {
                return 4;
            }
        }

        @Override
        public int getItemCount() {
            // No rows at all, headers included, until CategoryManager has a category list.
            if(CategoryManager.getInstance().getCategories() == null) {
                return 0;
            }

            return classifieds.size() + headerCount();
        }

        @Override
        public long getItemId(int position) {
            // Headers get ids 0, -1, -2 and -3 by their view type, so a header keeps its id (and its
            // pager's pages) when banners arrive after the listings. Listings get their own id. The
            // two sets stay apart only while listing ids are positive.
            if(position < headerCount()) {
                return -getItemViewType(position);
            }
            else {
                return classifieds.get(position - headerCount()).getId();
            }
        }
    }

    /**
     * One fragment per entry of the padded banner list; FragmentStatePagerAdapter keeps fragments
     * only for pages near the current one and saves the state of the others.
     */
    private class BannerPagerAdapter extends FragmentStatePagerAdapter {
        @Override
        public Fragment getItem(int position) {
            // Each page gets its banner and that banner's position in the padded list.
            return BannerFragment.newInstance(banners.get(position), position);
        }

        @Override
        public int getCount() {
            return banners.size();
        }

        public BannerPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Returns the page's own index, or POSITION_NONE when that index is negative, in which
         * case the pager drops the page on notifyDataSetChanged.
         */
        @Override
        public int getItemPosition(Object object) {
            BannerFragment fragment = (BannerFragment) object;
            int index = fragment.getBannerIndex();
            return index >= 0 ? index : POSITION_NONE;
        }

    }

    private class CategoryPagerAdapter extends FragmentStatePagerAdapter {
        public CategoryPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Only the page index is passed to the page fragment.
            return CategoryPageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // Eight categories per page, rounded up, computed as (n - 1) / 8 + 1. Example: 17
            // categories give 16 / 8 + 1 = 3 pages, and 8 give 1.
            int numItems = CategoryManager.getInstance().getCategories().size();
            if(numItems > 0) {
                numItems = numItems - 1;
                int result = numItems / 8 + 1;
                return result;
            }

            return 0;
        }

        @Override
        public int getItemPosition(Object object) {
            CategoryPageFragment fragment = (CategoryPageFragment) object;
            int index = fragment.getPageIndex();
            return index >= 0 ? index : POSITION_NONE;
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////
    // Internal methods
    // /////////////////////////////////////////////////////////////////////////////////
    private void setupAdapters() {
        // Does nothing while the fragment is not attached to an activity.
        if(!isAdded()) {
            return;
        }

        ListingAdapter adapter = new ListingAdapter();
        // Stable ids let the list keep the header holders and their pagers across
        // notifyDataSetChanged.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        // bannerPager and categoryPager stay null until their rows are first bound; if they are
        // left over from an earlier view, they are given the adapters built for this one.
        if (bannerPager != null) {
            PagerAdapter currentAdapter = bannerPager.getAdapter();
            if (currentAdapter != bannerAdapter) {
                bannerPager.setAdapter(bannerAdapter);
            }
        }

        if (categoryPager != null) {
            PagerAdapter currentAdapter = categoryPager.getAdapter();
            if (currentAdapter != categoryAdapter) {
                categoryPager.setAdapter(categoryAdapter);
            }
        }

    }

    private void startAutoScroll() {
        // A cancelled Timer cannot schedule new tasks, so a new one is made each time; stopping
        // the old one first keeps at most one timer running.
        stopAutoScroll();

        autoScrollTimer = new Timer();
        // The first step comes after 5 seconds, and then one every 5 seconds.
        autoScrollTimer.schedule(new BannerScrollTask(), 5000, 5000);
    }

    private void stopAutoScroll() {
        // purge drops the cancelled tasks from the timer's queue.
        autoScrollTimer.cancel();
        autoScrollTimer.purge();
    }

    private void updateCityLabel() {
        // In those two countries a signed-out user sees the account's city in brackets (a city
        // named Perth shows as [Perth]); anyone else sees the home title.
        if(CountryManager.getInstance().isMalaysiaOrAustralia()) {
            City city = AccountManager.getInstance().getCity();
            if (AccountManager.getInstance().isLoggedIn()) {
                cityLabel.setText(R.string.home_title);
            } else {
                cityLabel.setText(String.format("[%s]", city.getName()));
            }
        } else {
            cityLabel.setText(R.string.home_title);
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////
    // Internal methods - load banner
    // /////////////////////////////////////////////////////////////////////////////////
    private void loadBanners() {
        // On success the padded list replaces banners and every row is rebound; an error leaves
        // the current banners as they are.
        ApiClient.getInstance().fetchBanners(new ApiCallback<List<Banner>>() {
            public void onSuccess(List<Banner> banners) {
                if (banners.size() > 0) {
                    // Pad with the last banner in front and the first at the end so the pager can loop
                    List<Banner> res = new ArrayList<Banner>();
                    res.add(banners.get(banners.size() - 1));
                    res.addAll(banners);
                    res.add(banners.get(0));
                    HomeFragment.this.banners = res;
                } else {
                    // An empty response clears banners, which removes the banner row.
                    HomeFragment.this.banners = banners;
                }

                recyclerView.getAdapter().notifyDataSetChanged();
            }

            public void onError(ApiError error) {

            }
        });
    }

    private void loadFeaturedBanner() {
        ApiClient.getInstance().fetchAds(new ApiCallback<List<FeaturedBanner>>() {
            public void onSuccess(List<FeaturedBanner> ads) {
                // Only the first ad is kept; an empty list or an error leaves featuredBanner as it
                // was.
                if (ads.size() > 0) {
                    featuredBanner = ads.get(0);
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }

            public void onError(ApiError error) {

            }
        });
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // Internal methods - load data
    // /////////////////////////////////////////////////////////////////////////////////
    private void loadClassifieds() {
        // Raising reloads marks any next-page request still in flight as stale, so its rows are
        // not added after this fresh page.
        reloads++;
        // The first page starts at offset 0 and asks for 10 listings.
        ApiClient.getInstance().fetchRecommendedClassifieds(cityId, 0, 10, new ApiCallback<List<Listing>>() {
            public void onSuccess(List<Listing> classifieds) {
                // The response replaces the list instead of adding to it.
                HomeFragment.this.classifieds.clear();
                HomeFragment.this.classifieds.addAll(classifieds);
                recyclerView.getAdapter().notifyDataSetChanged();

                if(refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }

                // Hides the keyboard after the list is reloaded.
                ViewUtils.hideKeyboard(getContext(), getActivity());
            }

            public void onError(ApiError error) {
                Logger.error(TAG, error.getMessage());
                if(refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }

                handleError(error);
            }
        });
    }

    private void loadMoreClassifieds() {
        // Snapshot of reloads when the request starts; the callback compares it with the current
        // count.
        final int reload = reloads;
        // The offset is the current list size, with 20 listings per page. Example: with 10
        // listings shown, it asks for the 20 that start at offset 10.
        ApiClient.getInstance().fetchRecommendedClassifieds(cityId, classifieds.size(), 20, new ApiCallback<List<Listing>>() {
            public void onSuccess(List<Listing> classifieds) {
                if (reload == reloads) {
                    HomeFragment.this.classifieds.addAll(classifieds);
                }
                // Set again even when the page is dropped, so the next scroll to the end can ask
                // again.
                canLoadMore = true;
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            public void onError(ApiError error) {
                Logger.error(TAG, error.getMessage());
                canLoadMore = true;

                handleError(error);
            }
        });
    }

    private void loadCategories() {
        // The spinner stays on until a callback in loadClassifieds clears it, or until this call's
        // error path does.
        refreshLayout.setRefreshing(true);

        String countryCode = CountryManager.getInstance().getCountryCode();
        ApiClient.getInstance().fetchCategories(countryCode, new ApiCallback<List<Category>>() {
            public void onSuccess(List<Category> categories) {
                CategoryManager.getInstance().setCategories(categories);

                // Tells other receivers that categories are now available.
                Intent intent = new Intent("kDownloadCategorySucceedNotification");
                BroadcastHub.getInstance().sendBroadcast(intent);

                // The list shows no rows until categories exist, so banners and listings are only
                // fetched from here.
                loadBanners();
                loadClassifieds();

                Logger.debug(TAG, "reloadListings");
            }

            public void onError(ApiError error) {
                refreshLayout.setRefreshing(false);
                // The dialog appears only while the fragment is resumed; otherwise the error is
                // dropped, and the next onResume without categories tries again.
                if(isResumed()) {
                    String displayError = error.getMessage();
                    // A 502 code shows the server_unavailable text instead of the error's own
                    // message.
                    if(error.getCode() == 502) {
                        displayError = getString(R.string.server_unavailable);
                    }

                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.error_title)
                            .setMessage(displayError)
                            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retry runs the whole chain again, including banners and
                                    // listings when it succeeds.
                                    loadCategories();
                                }
                            })
                            .show();
                }
            }
        });
    }
    /////////////////////////////////////////////////////////////////////////////////////
    // Banner auto-scroll task
    // /////////////////////////////////////////////////////////////////////////////////
    private class BannerScrollTask extends TimerTask {
        @Override
        public void run() {

            // A TimerTask runs on the timer's own thread, so the pager is only touched through
            // runOnUiThread. The step is skipped when no activity is returned, or while the banner
            // row has not been shown yet (the pager comes with it).
            FragmentActivity activity = getActivity();
            if(null != activity && null != bannerPager) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Moves one page forward. From the last real banner it moves onto the end
                        // padding, and the page listener then snaps back to item 1. Example: with
                        // 3 real banners (5 entries), item 3 goes to 4 and the idle state snaps to
                        // 1.
                        int current = bannerPager.getCurrentItem();
                        int nextItem = current + 1;
                        if (nextItem >= banners.size() - 1) {
                            bannerPager.setCurrentItem(banners.size() - 1, true);
                        } else {
                            bannerPager.setCurrentItem(nextItem, true);
                        }
                    }
                });
            }

        }
    }
    /////////////////////////////////////////////////////////////////////////////////////
    // OnPageChangeListener
    // /////////////////////////////////////////////////////////////////////////////////
    private final ViewPager.OnPageChangeListener bannerPageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        // On the padding pages at either end, jump to the matching real banner.
        @Override
        public void onPageScrollStateChanged(int state) {
            // Example: with 3 real banners C, A, B padded to C, A, B, C, A, settling on item 0
            // jumps to item 3 and marks indicator page 2. Settling on item 4 jumps to item 1 and
            // marks page 0, and item 2 marks page 1.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                int currentItem = bannerPager.getCurrentItem();
                if (currentItem <= 0) {
                    currentItem = banners.size() - 2 - 1;
                    bannerPager.setCurrentItem(banners.size() - 2, false);
                } else if (currentItem >= banners.size() - 1) {
                    currentItem = 0;
                    bannerPager.setCurrentItem(1, false);
                } else {
                    currentItem--;
                }

                pageIndicator.setCurrentPage(currentItem);
            }

        }
    };
    //////////////////////////////////////////////////////////////////////////////////
    // BroadcastReceivers
    //////////////////////////////////////////////////////////////////////////////////
    private BroadcastReceiver accountChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // The label is refreshed on every account change; listings reload only when the
            // account's city differs from cityId.
            FragmentActivity activity = getActivity();
            if(null != activity) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        updateCityLabel();

                        if (cityId != AccountManager.getInstance().getCityId()) {
                            cityId = AccountManager.getInstance().getCityId();
                            refreshLayout.setRefreshing(true);
                            loadClassifieds();
                        }
                    }
                });
            }

        }
    };

    private BroadcastReceiver publishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            FragmentActivity activity = getActivity();
            if(null != activity) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // A newly published listing may belong in the feed, so the first page is
                        // loaded again.
                        loadClassifieds();
                    }
                });
            }

        }
    };

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            FragmentActivity activity = getActivity();
            if(null != activity) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Copies the edited data into the listing with the broadcast id; ids of 0
                        // or less, ids not in the list and intents without a classified leave the
                        // list unchanged.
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

        }
    };

    private BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            FragmentActivity activity = getActivity();
            if(null != activity) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        int id = ClassifiedIntents.getClassifiedId(intent);
                        if (id > 0) {
                            for (Listing listing : classifieds) {
                                if (id == listing.getId()) {
                                    // The matching listing's status and status text change in
                                    // place.
                                    listing.setStatus(ClassifiedIntents.getStatus(intent), ClassifiedIntents.getStatusText(intent));
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                    }
                });
            }

        }
    };

    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            FragmentActivity activity = getActivity();
            if(null != activity) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        int id = ClassifiedIntents.getClassifiedId(intent);
                        if (id > 0) {
                            for (Listing listing : classifieds) {
                                if (id == listing.getId()) {
                                    // Breaking right after the removal keeps the for-each loop
                                    // from advancing its iterator over the changed list.
                                    classifieds.remove(listing);
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                    }
                });
            }

        }
    };

    private BroadcastReceiver adLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            FragmentActivity activity = getActivity();
            if(null != activity) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Rebinding after a native ad loads lets headerCount and getItemViewType
                        // add the ad row or switch it to the native ad.
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                });
            }

        }
    };
}
