/*
 * Keeps the signed-in account, its auth token and the selected city for the whole app, restores
 * them from default shared preferences on first use and writes each change back. Every method that
 * changes the account sends a kAccountManagerChangedNotification broadcast after the fields are
 * updated, so receivers reading this singleton see the new state. The chat kit reads the user id,
 * name, avatar and token through UserProvider.Source. The city is stored under its own key, so it
 * survives logout and serves as the city for signed-out users.
 */
package com.ralmevan.geclassifiedkit.session;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geappkit.appkit.broadcast.BroadcastHub;
import com.ralmevan.geappkit.webchatkit.providers.UserProvider;
import com.ralmevan.geclassifiedkit.model.Account;
import com.ralmevan.geclassifiedkit.model.City;
import com.google.gson.Gson;

public class AccountManager implements UserProvider.Source {

    private static AccountManager instance = null;
    private static final Object LOCK = new Object();

    private Account account;
    private String token;

    private City city;

    public static AccountManager getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new AccountManager();
            }
            return instance;
        }
    }

    /**
     * Runs once, inside getInstance's lock. The token is restored only when the stored account
     * decodes to an object; otherwise an empty Account is used and the token stays null. The city
     * is restored on its own and stays null if it was never saved.
     */
    private AccountManager() {
        Application app = AppContextHolder.getInstance().getApplication();
        String json = PreferenceManager.getDefaultSharedPreferences(app).getString("co.ralmevan.assistant.account", null);
        if (json != null) {
            this.account = new Gson().fromJson(json, Account.class);
            if (this.account != null) {
                this.token = PreferenceManager.getDefaultSharedPreferences(app).getString("co.ralmevan.assistant.token", null);
            } else {
                this.account = new Account();
            }
        } else {
            this.account = new Account();
        }

        json = PreferenceManager.getDefaultSharedPreferences(app).getString("co.ralmevan.assistant.city", null);
        if (json != null) {
            this.city = new Gson().fromJson(json, City.class);
        }
    }

    @Override
    public int getUserId() {
        return this.account.getId();
    }

    @Override
    public String getUsername() {
        return this.account.getUsername();
    }

    /**
     * The chat kit shows this as the user's own avatar on the messages they send.
     */
    @Override
    public String getAvatarUrl() {
        // Needs the account to have an avatar; an account without one throws NullPointerException
        // here.
        return this.account.getAvatar().getUrl();
    }

    public String getLocale() {
        if (this.account.getSettings() != null) {
            return this.account.getSettings().getLocale();
        }
        return null;
    }

    public Account getAccount() {
        return this.account;
    }

    @Override
    public String getAuthToken() {
        return this.token;
    }

    /**
     * An account id of zero means no one is signed in.
     */
    public boolean isLoggedIn() {
        return (this.account.getId() != 0);
    }

    /**
     * Account and token are written in one preferences edit. The city is then taken from the
     * account's settings, which must be non-null, and persisted before listeners are told.
     */
    public void login(Account account, String token) {
        this.account = account;
        this.token = token;

        String json = new Gson().toJson(this.account, Account.class);
        PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getInstance().getApplication())
                .edit()
                .putString("co.ralmevan.assistant.account", json)
                .putString("co.ralmevan.assistant.token", this.token)
                .apply();

        this.setCity(this.account.getSettings().getCity());

        Intent intent = new Intent("kAccountManagerChangedNotification");
        BroadcastHub.getInstance().sendBroadcast(intent);
    }

    /**
     * Replaces the account with an empty one so isLoggedIn turns false, and drops the token.
     */
    public void logout() {
        this.account = new Account();
        this.token = null;

        // remove login
        PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getInstance().getApplication())
                .edit()
                .remove("co.ralmevan.assistant.account")
                .remove("co.ralmevan.assistant.token")
                .apply();

        Intent intent = new Intent("kAccountManagerChangedNotification");
        BroadcastHub.getInstance().sendBroadcast(intent);
    }

    /**
     * Replaces the account but keeps the current token, since saveAccount writes only the account
     * key.
     */
    public void setAccount(Account account) {
        this.account = account;
        this.saveAccount();

        this.setCity(this.account.getSettings().getCity());

        Intent intent = new Intent("kAccountManagerChangedNotification");
        BroadcastHub.getInstance().sendBroadcast(intent);
    }

    /**
     * Each clear persists the mutated account before broadcasting.
     */
    public void clearNewFollowerCount() {
        this.account.clearNewFollowerCount();
        this.saveAccount();

        Intent intent = new Intent("kAccountManagerChangedNotification");
        BroadcastHub.getInstance().sendBroadcast(intent);
    }

    public void clearNewReviewCount() {
        this.account.clearNewReviewCount();
        this.saveAccount();

        Intent intent = new Intent("kAccountManagerChangedNotification");
        BroadcastHub.getInstance().sendBroadcast(intent);
    }

    public void clearUnreadNotificationCount() {
        this.account.clearUnreadNotificationCount();
        this.saveAccount();

        Intent intent = new Intent("kAccountManagerChangedNotification");
        BroadcastHub.getInstance().sendBroadcast(intent);
    }

    public void clearUnreadCommunityNotificationCount() {
        this.account.clearUnreadCommunityNotificationCount();
        this.saveAccount();

        Intent intent = new Intent("kAccountManagerChangedNotification");
        BroadcastHub.getInstance().sendBroadcast(intent);
    }

    /**
     * Outside MY and AU the id is always 1. Inside them a signed-in user's settings city wins,
     * then the stored city, then 0; e.g. a signed-out AU user who picked city 7 gets 7, and one
     * who never picked a city gets 0.
     */
    public int getCityId() {
        if (CountryManager.getInstance().isMalaysiaOrAustralia()) {
            if (this.isLoggedIn()) {
                return this.account.getSettings().getCity().getId();
            } else {
                if (this.city != null) {
                    return this.city.getId();
                }
            }
        } else {
            return 1;
        }
        return 0;
    }

    public City getCity() {
        return this.city;
    }

    /**
     * Also persists the city; a null city is stored as the JSON text null, which decodes back to
     * null on the next start.
     */
    public void setCity(City city) {
        this.city = city;
        String json = new Gson().toJson(this.city, City.class);
        PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getInstance().getApplication())
                .edit()
                .putString("co.ralmevan.assistant.city", json)
                .apply();
    }

    private void saveAccount() {
        String json = new Gson().toJson(this.account, Account.class);
        PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getInstance().getApplication())
                .edit()
                .putString("co.ralmevan.assistant.account", json)
                .apply();
    }
}
