/*
 * Sets up the app's shared singletons once per process and reacts whenever the app returns to the
 * foreground. onCreate stores the instance and runs initSdks. initSdks wires the ad managers, chat
 * providers, HTTP client, image loading and a connectivity receiver, opens per-user stores when an
 * account is logged in, and finally registers sessionListener. Each foreground event reloads
 * enabled ads, refreshes the signed-in profile and may reconnect chat. onTerminate removes the
 * listener, closes the stores and unregisters the receiver that initSdks set up.
 */
package co.ralmevan.assistant;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.appcompat.app.AlertDialog;

import co.ralmevan.assistant.config.RegionConfig;
import com.ralmevan.ads.manager.FacebookAdManager;
import com.ralmevan.ads.manager.FacebookBannerAdManager;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geappkit.appkit.core.AppStateMonitor;
import com.ralmevan.geappkit.appkit.receiver.NetworkStateReceiver;
import com.ralmevan.geappkit.log.Logger;
import com.ralmevan.geappkit.net.http.HttpSetup;
import com.ralmevan.geappkit.account.AccountState;
import com.ralmevan.geappkit.util.ViewUtils;
import com.ralmevan.geappkit.webchatkit.controller.ChatController;
import com.ralmevan.geappkit.webchatkit.client.ChatConnection;
import com.ralmevan.geappkit.webchatkit.center.AuthenticateCenter;
import com.ralmevan.geappkit.webchatkit.center.ChatKit;
import com.ralmevan.geappkit.webchatkit.providers.ApiProvider;
import com.ralmevan.geappkit.webchatkit.providers.ResourceProvider;
import com.ralmevan.geappkit.webchatkit.providers.UserProvider;
import com.ralmevan.geappkit.webchatkit.database.ChatStore;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.data.UserDataStore;
import com.ralmevan.geclassifiedkit.model.Account;
import com.ralmevan.geclassifiedkit.network.HttpClientManager;
import com.ralmevan.geclassifiedkit.session.AccountManager;
import com.ralmevan.geclassifiedkit.session.ChatDataSource;
import com.ralmevan.geclassifiedkit.session.ChatResources;
import com.ralmevan.geclassifiedkit.session.CountryManager;
import com.ralmevan.geclassifiedkit.session.FeatureFlagManager;
import com.ralmevan.geclassifiedkit.session.PushTokenManager;
import com.ralmevan.geclassifiedkit.ui.AccountActivity;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import okhttp3.OkHttpClient;

public class Application extends android.app.Application {

    private static Application instance;

    /**
     * Registered last in initSdks, so its callbacks only run after all the other setup has
     * finished.
     */
    private AppStateMonitor.Listener sessionListener = new AppStateMonitor.Listener() {

        @Override
        public void onForeground() {
            // Each ad type loads only when its own feature flag is on.
            if (FeatureFlagManager.getInstance().isBannerAdEnabled()) {
                FacebookBannerAdManager.getInstance().loadAd();
            }
            if (FeatureFlagManager.getInstance().isNativeAdEnabled()) {
                FacebookAdManager.getInstance().loadAd();
            }

            if (AccountManager.getInstance().isLoggedIn()) {
                // Refreshes the stored account on every return to the foreground while signed in.
                ApiClient.getInstance().fetchMyProfile(new ApiCallback<Account>() {
                    @Override
                    public void onSuccess(Account account) {
                        AccountManager.getInstance().setAccount(account);
                    }

                    @Override
                    public void onError(ApiError error) {
                        // An unauthorized response means the session is no longer valid.
                        if (error.getDomain().equals("com.ralmevan.geappkit.apikit.network_response") && error.getCode() == 401) {
                            AccountManager.getInstance().logout();
                        }
                    }
                });

                // Reconnects only a chat connection that is idle, is not already connecting and
                // was connected at some earlier point, and only while the account state is active,
                // so a user who never connected is not connected here.
                if (AccountState.isActive()
                        && !ChatConnection.getInstance().isConnecting()
                        && ChatConnection.getInstance().isIdle()
                        && ChatConnection.getInstance().wasConnected()) {
                    ChatConnection.getInstance().reconnect(false);
                }
            }

            ViewUtils.update(AppContextHolder.getInstance().getContext());
        }

        @Override
        public void onBackground() {
        }
    };

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before initSdks, so code running during initialization can already reach
        // getInstance.
        instance = this;
        initSdks();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        AppStateMonitor.getInstance(this).removeListener(sessionListener);
        UserDataStore.getInstance().close();
        ChatStore.getInstance().close();
        unregisterReceiver(NetworkStateReceiver.getInstance());
    }


    public void promptSignIn() {
        if (AccountManager.getInstance().isLoggedIn()) {
            // A signed-in user reaching this point sees a session-expired dialog built on the
            // currently resumed activity, because a dialog needs an activity window rather than
            // the application context; a signed-out user goes straight to the account screen.
            new AlertDialog.Builder(AppStateMonitor.getInstance(this).getResumedActivity())
                    .setTitle(R.string.error)
                    .setMessage(R.string.account_session_expired)
                    .setPositiveButton(R.string.account_action_sign_in, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = AccountActivity.createIntent(Application.this);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // nothing
                        }
                    })
                    .show();
        } else {
            Intent intent = AccountActivity.createIntent(Application.this);
            startActivity(intent);
        }
    }


    private void initSdks() {
        AppContextHolder.getInstance().init(this, "assistant", "3.0.0", false);
        CountryManager.getInstance().setSource(RegionConfig.getInstance());

        FacebookAdManager.getInstance().initialize(this,  "YOUR_AD_PLACEMENT_ID_1");
        FacebookBannerAdManager.getInstance().initialize(this,  "YOUR_AD_PLACEMENT_ID_2");

        ResourceProvider.getInstance().setSource(ChatResources.getInstance());
        UserProvider.getInstance().setSource(AccountManager.getInstance());
        ApiProvider.getInstance().setSource(ChatDataSource.getInstance());

        // The chat kit receives the same shared HTTP client that initPicasso later derives its own
        // client from.
        ChatKit.init(HttpClientManager.getInstance().getClient());

        initPicasso();

        // Listens for connectivity changes for the life of the process; onTerminate unregisters
        // this same receiver instance.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(NetworkStateReceiver.getInstance(), filter);

        PushTokenManager.getInstance().loadDeviceId();

        // Per-user storage, the chat controller and chat authentication are opened only for an
        // existing login, keyed by the account id and username.
        if (AccountManager.getInstance().isLoggedIn()) {
            int currentUserId = AccountManager.getInstance().getAccount().getId();
            UserDataStore.getInstance().open(currentUserId);
            ChatController.getInstance().openForUser(currentUserId);

            AuthenticateCenter.getInstance().login(AccountManager.getInstance().getUsername());
        }

        ViewUtils.setConfig(new ViewUtils.Config(3,3));

        // Added after all the setup above, so any foreground callback finds the stores and
        // providers already configured.
        AppStateMonitor.getInstance(this).addListener(sessionListener);
    }

    private void initPicasso() {
        Picasso.Builder builder = new Picasso.Builder(this);
        // newBuilder derives a client that shares the base client's connection pool and
        // dispatcher, and adds the HttpSetup interceptor for image downloads only.
        OkHttpClient client = HttpClientManager.getInstance().getClient().newBuilder()
                .addInterceptor(HttpSetup.create(this))
                .build();
        builder.downloader(new OkHttp3Downloader(client));

        Picasso picasso = builder.build();
        // Picasso lets its singleton be set only once; if an instance was already set or in use,
        // the exception is caught and logged, and the existing instance stays in place.
        try {
            Picasso.setSingletonInstance(picasso);
        } catch(IllegalStateException e) {
            Logger.warn(Application.class.getSimpleName(),"Picasso instance was already set cannot set it after Picasso.with(Context) was already in use");
        }
    }
}
