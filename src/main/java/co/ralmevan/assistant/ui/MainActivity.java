/*
 * Hosts the app's main screen, where a bottom navigation bar switches among four tab fragments and
 * two post buttons open the post flow. Tabs go through showFragment, which adds each fragment once
 * by tag and afterwards only hides and shows it. It tracks the visible fragment both as the
 * primary navigation fragment and in currentTag. The message and profile tabs need a logged-in
 * account; otherwise the account screen opens instead. Two receivers, registered on BroadcastHub
 * in onCreate and removed in onDestroy, keep the message-tab unread badge and the chat
 * controller's system notices current. Request codes chain a finished post into showing the new
 * listing.
 */
package co.ralmevan.assistant.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import co.ralmevan.assistant.R;

import com.ralmevan.ads.manager.FacebookAdManager;
import com.ralmevan.ads.manager.FacebookBannerAdManager;
import com.ralmevan.geappkit.appkit.broadcast.BroadcastHub;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.community.model.CommunityNotification;
import com.ralmevan.geappkit.util.ChatTimeFormatter;
import com.ralmevan.geappkit.log.Logger;
import com.ralmevan.geappkit.util.ViewUtils;
import com.ralmevan.geappkit.ui.BaseActivity;
import com.ralmevan.geappkit.webchatkit.cache.ChatListCache;
import com.ralmevan.geappkit.webchatkit.chat.ChatSummary;
import com.ralmevan.geappkit.webchatkit.controller.ChatController;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.model.Classified;
import com.ralmevan.geclassifiedkit.model.FeatureFlags;
import com.ralmevan.geclassifiedkit.model.Listing;
import com.ralmevan.geclassifiedkit.model.Notification;
import com.ralmevan.geclassifiedkit.session.AccountManager;
import com.ralmevan.geclassifiedkit.session.CategoryManager;
import com.ralmevan.geclassifiedkit.session.FeatureFlagManager;
import com.ralmevan.geclassifiedkit.ui.AccountActivity;
import com.ralmevan.geclassifiedkit.ui.ApiErrorActivity;
import com.ralmevan.geclassifiedkit.ui.ClassifiedActivity;
import com.ralmevan.geclassifiedkit.ui.PostActivity;
import com.ralmevan.geclassifiedkit.ui.fragment.CommunityFragment;
import com.ralmevan.geclassifiedkit.ui.fragment.HomeFragment;
import com.ralmevan.geclassifiedkit.ui.fragment.MessageFragment;
import com.ralmevan.geclassifiedkit.ui.fragment.ProfileFragment;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

import java.util.Locale;

public class MainActivity extends ApiErrorActivity implements BaseActivity.OnVisibilityChangedListener,
        ProfileFragment.OnFragmentInteractionListener {

    /**
     * Bundle key for the selected bottom-navigation menu item id. Despite the key's name, the
     * value is an id, not a position.
     */
    private static final String KEY_FRAGMENT_INDEX = "co.ralmevan.assistant.fragment_index";
    /**
     * Fragment tags. showFragment uses them to look fragments up in the fragment manager, and they
     * are also the values stored in currentTag.
     */
    private static final String FRAGMENT_HOME = "co.ralmevan.assistant.fragment_home";
    private static final String FRAGMENT_COMMUNITY = "co.ralmevan.assistant.fragment_community";
    private static final String FRAGMENT_MESSAGE = "co.ralmevan.assistant.fragment_message";
    private static final String FRAGMENT_PROFILE = "co.ralmevan.assistant.fragment_profile";

    /**
     * Request codes that onActivityResult routes on: login, the post screen, and the listing shown
     * right after a post.
     */
    private static final int REQUEST_LOGIN = 0;
    private static final int REQUEST_LISTING = 1;
    private static final int REQUEST_POST_FIRST = 2;

    /**
     * Tag of the fragment last shown by showFragment. It is null until the first call, including
     * after the activity is recreated.
     */
    private String currentTag;
    private BottomNavigationView bottomNavigation;
    private Button mainPostButton;
    private ImageButton bottomPostImageButton;
    private View badgeView;
    private TextView badgeTextView;

    /**
     * Returning true marks the tapped item as selected; returning false leaves the previous
     * selection checked.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // Parsed as (neither message nor profile) || logged in, so only the message and
            // profile tabs need an account. For example, a logged-out tap on profile skips the
            // switch, opens the account screen and returns false.
            if (item.getItemId() != R.id.navigation_message && item.getItemId() != R.id.navigation_profile || AccountManager.getInstance().isLoggedIn()) {
                switch (item.getItemId()) {
                    case R.id.navigation_home:
                        showFragment(FRAGMENT_HOME);
                        return true;
                    case R.id.navigation_community:
                        showFragment(FRAGMENT_COMMUNITY);
                        return true;
                    case R.id.navigation_message:
                        showFragment(FRAGMENT_MESSAGE);
                        return true;
                    case R.id.navigation_profile:
                        showFragment(FRAGMENT_PROFILE);
                        return true;
                    // The post item opens another screen rather than a tab, so it returns false to
                    // keep the current tab checked.
                    case R.id.navigation_post:
                        openPostScreen();
                        return false;
                    default:
                        return true;
                }
            } else {
                Intent intent = AccountActivity.createIntent(MainActivity.this);
                startActivity(intent);
                return false;
            }
        }
    };

    /**
     * Recomputes the message badge from the whole chat list cache on every change notification.
     * The work is posted to the UI thread because it touches views.
     */
    private BroadcastReceiver chatCacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int badgeCount = 0;
                    // Sums unread messages over all chats; for example, chats with 2 and 3 unread
                    // give a badge of 5.
                    for (ChatSummary chatSummary : ChatListCache.getInstance().getItems()) {
                        badgeCount += chatSummary.getUnreadCount();
                    }
                    if (badgeCount > 0) {
                        // Locale.US keeps the digits ASCII whatever the device locale.
                        badgeTextView.setText(String.format(Locale.US, "%d", badgeCount));
                        badgeView.setVisibility(View.VISIBLE);
                    } else {
                        badgeTextView.setText(null);
                        // INVISIBLE rather than GONE keeps the badge's place inside the tab item.
                        badgeView.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    };

    /**
     * On an account change, refreshes the system notices from the account's unread counts, running
     * on the UI thread.
     */
    private BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    syncUnreadCounts();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Logger.info("MainActivity", "onCreate");

        bottomNavigation = findViewById(R.id.bottom_navigation_view);
        bottomNavigation.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        // Each item keeps its icon's own colour; the selected one shows by its label.
        bottomNavigation.setItemIconTintList(null);
        bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);

        mainPostButton = findViewById(R.id.main_post_button);
        mainPostButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openPostScreen();
            }
        });

        bottomPostImageButton = bottomNavigation.findViewById(R.id.bottom_navigation_post_image_button);
        bottomPostImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openPostScreen();
            }
        });

        // An empty category cache selects the first path: the config is fetched, and the user goes
        // either to home or to login. Otherwise the saved tab is restored, or home is shown.
        if (CategoryManager.getInstance().getCategories() == null) {
            // Fetch the country configuration and start the enabled ad managers
            ApiClient.getInstance().fetchConfig("SG", new ApiCallback<FeatureFlags>() {
                @Override
                public void onSuccess(FeatureFlags result) {
                    // The flags are stored first because the ad checks below read them back
                    // through FeatureFlagManager.
                    FeatureFlagManager.getInstance().setFlags(result);

                    if (FeatureFlagManager.getInstance().isBannerAdEnabled()) {
                        FacebookBannerAdManager.getInstance().loadAd();
                    }

                    if (FeatureFlagManager.getInstance().isNativeAdEnabled()) {
                        FacebookAdManager.getInstance().loadAd();
                    }
                }

                @Override
                public void onError(ApiError error) {

                }
            });
            if (AccountManager.getInstance().isLoggedIn()) {
                showFragment(FRAGMENT_HOME);
            } else {
                // Login is started for a result so that onActivityResult shows the home tab
                // whether the user signs in or cancels.
                Intent intent = AccountActivity.createLoginIntent(this, true);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
        } else if (savedInstanceState != null) {
            // getInt returns 0 when the key is absent. Resource ids are never 0, so that case
            // falls through to the home branch.
            int selectedItemId = savedInstanceState.getInt(KEY_FRAGMENT_INDEX);
            if (selectedItemId == R.id.navigation_home) {
                showFragment(FRAGMENT_HOME);
                // The menu positions used here are home 0, community 1, message 3 and profile 4.
                // Checking the item keeps the bar in step with the restored tab.
                bottomNavigation.getMenu().getItem(0).setChecked(true);
            } else if (selectedItemId == R.id.navigation_community) {
                showFragment(FRAGMENT_COMMUNITY);
                bottomNavigation.getMenu().getItem(1).setChecked(true);
            } else if (selectedItemId == R.id.navigation_message) {
                showFragment(FRAGMENT_MESSAGE);
                bottomNavigation.getMenu().getItem(3).setChecked(true);
            } else if (selectedItemId == R.id.navigation_profile) {
                showFragment(FRAGMENT_PROFILE);
                bottomNavigation.getMenu().getItem(4).setChecked(true);
            } else {
                showFragment(FRAGMENT_HOME);
                bottomNavigation.getMenu().getItem(0).setChecked(true);
            }
        } else {
            showFragment(FRAGMENT_HOME);
            bottomNavigation.getMenu().getItem(0).setChecked(true);
        }

        // Reaches into the bar's own views: the first child is the menu view, and its child 3 is
        // the item at the message tab's menu position, which receives the badge.
        BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView) bottomNavigation.getChildAt(0);
        BottomNavigationItemView itemView = (BottomNavigationItemView) bottomNavigationMenuView.getChildAt(3);
        // Inflated with the menu view as parent only to get layout params (attachToRoot is false),
        // then added to the item view itself.
        badgeView = LayoutInflater.from(this).inflate(R.layout.badge_message, bottomNavigationMenuView, false);
        badgeTextView = badgeView.findViewById(R.id.message_badge_text_view);
        itemView.addView(badgeView);
        // Stays hidden until chatCacheReceiver sees a positive unread total.
        badgeView.setVisibility(View.INVISIBLE);

        // Visibility changes then toggle the bottom bar through onVisibilityChanged.
        setOnVisibilityChangedListener(this);

        // Both receivers stay registered for the activity's whole life, from onCreate to
        // onDestroy, not only while it is resumed.
        BroadcastHub.getInstance().registerReceiver(chatCacheReceiver, new IntentFilter("kChatCacheChangedNotification"));
        BroadcastHub.getInstance().registerReceiver(accountReceiver, new IntentFilter("kAccountManagerChangedNotification"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info("MainActivity", "onDestroy");
        // Clears the listener and unregisters both receivers so the hub no longer holds this
        // destroyed activity.
        setOnVisibilityChangedListener(null);

        BroadcastHub.getInstance().unregisterReceiver(chatCacheReceiver);
        BroadcastHub.getInstance().unregisterReceiver(accountReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the checked menu item id, which onCreate maps back to a tab and its menu
        // position.
        outState.putInt(KEY_FRAGMENT_INDEX, bottomNavigation.getSelectedItemId());
        super.onSaveInstanceState(outState);
        Logger.info("MainActivity", "onSaveInstanceState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info("MainActivity", "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.info("MainActivity", "onPause");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.info("MainActivity", "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.info("MainActivity", "onStop");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOGIN) {
            // Successfully logged in, or user canceled
            showFragment(FRAGMENT_HOME);
        } else if (requestCode == REQUEST_LISTING) {
            if (resultCode == RESULT_OK) {
                // A successful post that returns no result data is ignored.
                if (data == null) {
                    return;
                }
                // If the post returned a classified, it is opened at once as a listing, and
                // returning from that screen triggers the refresh below.
                Classified classified = PostActivity.getClassified(data);
                if (classified != null) {
                    Intent intent = ClassifiedActivity.createIntent(this, new Listing(classified));
                    startActivityForResult(intent, REQUEST_POST_FIRST);
                }
            }
        } else if (requestCode == REQUEST_POST_FIRST) {
            // Returning from the newly posted listing refreshes through ViewUtils, passing both
            // the application context and this activity.
            ViewUtils.refresh(getApplicationContext(), this);
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        Logger.info("MainActivity", "onVisibilityChanged");
        // The bar takes the opposite of the reported state: true hides it, and false shows it.
        if (visible) {
            bottomNavigation.setVisibility(View.GONE);
        } else {
            bottomNavigation.setVisibility(View.VISIBLE);
        }
    }

    // ProfileFragment.OnFragmentInteractionListener

    @Override
    public void onProfileChanged() {
        // A profile change returns to home and checks menu position 0 to match.
        showFragment(FRAGMENT_HOME);
        bottomNavigation.getMenu().getItem(0).setChecked(true);
    }

    /**
     * Each unread count is read once from the account and captured in a final local, so the
     * callback reports the count as it was when the fetch began. A count of zero skips the network
     * call entirely.
     */
    private void syncUnreadCounts() {
        final int unreadCount = AccountManager.getInstance().getAccount().getUnreadNotificationCount();
        if (unreadCount > 0) {
            ApiClient.getInstance().fetchLatestNotification(new ApiCallback<Notification>() {
                @Override
                public void onSuccess(final Notification result) {
                    // Passes the notice message, the captured count and the creation time
                    // converted by ChatTimeFormatter to the chat controller.
                    ChatController.getInstance().updateSystemNotice(result.getMessage(), unreadCount, ChatTimeFormatter.toTimestamp(result.getCreatedAt()));
                }

                @Override
                public void onError(ApiError error) {

                }
            });
        }

        // Community notifications follow the same pattern but feed updateSystemAlert.
        final int unreadCommunityCount = AccountManager.getInstance().getAccount().getUnreadCommunityNotificationCount();
        if (unreadCommunityCount > 0) {
            ApiClient.getInstance().fetchLatestCommunityNotification(new ApiCallback<CommunityNotification>() {
                @Override
                public void onSuccess(final CommunityNotification result) {
                    ChatController.getInstance().updateSystemAlert(result.getMessage(), unreadCommunityCount, ChatTimeFormatter.toTimestamp(result.getCreatedAt()));
                }

                @Override
                public void onError(ApiError error) {

                }
            });
        }
    }

    /**
     * Any unrecognised tag falls back to a new HomeFragment.
     */
    private Fragment createFragment(String tag) {
        Fragment fragment;
        if (tag.contentEquals(FRAGMENT_HOME)) {
            fragment = HomeFragment.newInstance();
        } else if (tag.contentEquals(FRAGMENT_COMMUNITY)) {
            fragment = CommunityFragment.newInstance();
        } else if (tag.contentEquals(FRAGMENT_MESSAGE)) {
            fragment = MessageFragment.newInstance();
        } else if (tag.contentEquals(FRAGMENT_PROFILE)) {
            fragment = ProfileFragment.newInstance();
        } else {
            fragment = HomeFragment.newInstance();
        }
        return fragment;
    }

    private void showFragment(String tag) {
        // Re-selecting the visible tab does nothing, so no transaction is built or committed.
        if (tag.equals(currentTag)) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Fragments are created once per tag and afterwards only shown and hidden, so each tab
        // keeps its state while off screen. After recreation, the fragment manager's own restored
        // copies are found here and reused.
        Fragment correspondingFragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (correspondingFragment == null) {
            correspondingFragment = createFragment(tag);
            transaction.add(R.id.frame_layout, correspondingFragment, tag);
        } else {
            transaction.show(correspondingFragment);
        }
        // The primary navigation fragment marks the tab currently on screen. It is hidden unless
        // it is the one being shown.
        Fragment currentFragment = getSupportFragmentManager().getPrimaryNavigationFragment();
        if (currentFragment != null && currentFragment != correspondingFragment) {
            transaction.hide(currentFragment);
        }
        transaction.setPrimaryNavigationFragment(correspondingFragment);
        // Reordering lets the add or show and the hide in this single transaction be optimised
        // together.
        transaction.setReorderingAllowed(true);
        transaction.commit();
        // commit only schedules the transaction, so currentTag can briefly lead what the fragment
        // manager has actually applied.
        currentTag = tag;
    }

    private void openPostScreen() {
        Intent intent = PostActivity.createIntent(this);
        // Started for a result so that onActivityResult can open the posted listing.
        startActivityForResult(intent, REQUEST_LISTING);
    }
}
