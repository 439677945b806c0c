/*
 * Keeps two search histories, one for classified searches and one for user searches, in memory
 * with the newest entry first, and mirrors each to its own private preferences key as a string
 * set. Adding or clearing updates the list, writes preferences and then sends
 * kSearchHistoryManagerChangedNotification. Because preferences store a set, the saved order is
 * not kept: after a restart the lists come back in the set's iteration order rather than newest
 * first.
 */
package com.ralmevan.geclassifiedkit.session;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geappkit.appkit.broadcast.BroadcastHub;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SearchHistoryManager {

    private static SearchHistoryManager instance = null;
    private static final Object LOCK = new Object();

    private ArrayList<String> classifiedHistory = new ArrayList<>();
    private ArrayList<String> userHistory = new ArrayList<>();

    private SharedPreferences preferences;

    public static SearchHistoryManager getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new SearchHistoryManager();
            }
            return instance;
        }
    }

    /**
     * A missing key leaves its list empty rather than null.
     */
    private SearchHistoryManager() {
        this.preferences = AppContextHolder.getInstance().getApplication().getSharedPreferences(
                "co.ralmevan.assistant.search_history", Context.MODE_PRIVATE);

        Set<String> classifiedSet = this.preferences.getStringSet(
                "co.ralmevan.assistant.search_classified_history", null);
        if (classifiedSet != null) {
            this.classifiedHistory = new ArrayList<>(classifiedSet);
        }

        Set<String> userSet = this.preferences.getStringSet(
                "co.ralmevan.assistant.search_user_history", null);
        if (userSet != null) {
            this.userHistory = new ArrayList<>(userSet);
        }
    }

    /**
     * Returns the live list, so later additions and clears appear to callers without a new call;
     * edits made through the returned list are not saved.
     */
    public ArrayList<String> getClassifiedHistory() {
        return this.classifiedHistory;
    }

    public ArrayList<String> getUserHistory() {
        return this.userHistory;
    }

    public void addClassifiedSearch(String query) {
        // Duplicates are matched ignoring case, so after searching Shoes a later shoes is dropped
        // with no write and no broadcast.
        for (String item : this.classifiedHistory) {
            if (item.equalsIgnoreCase(query)) {
                return;
            }
        }
        this.classifiedHistory.add(0, query);

        SharedPreferences.Editor editor = this.preferences.edit();
        // A copy in a new HashSet is stored each time, replacing the whole saved set.
        editor.putStringSet("co.ralmevan.assistant.search_classified_history", new HashSet<>(this.classifiedHistory));
        editor.apply();

        Intent intent = new Intent("kSearchHistoryManagerChangedNotification");
        BroadcastHub.getInstance().sendBroadcast(intent);
    }

    public void addUserSearch(String query) {
        for (String item : this.userHistory) {
            if (item.equalsIgnoreCase(query)) {
                return;
            }
        }
        this.userHistory.add(0, query);

        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putStringSet("co.ralmevan.assistant.search_user_history", new HashSet<>(this.userHistory));
        editor.apply();

        Intent intent = new Intent("kSearchHistoryManagerChangedNotification");
        BroadcastHub.getInstance().sendBroadcast(intent);
    }

    public void clearClassifiedHistory() {
        this.classifiedHistory.clear();

        SharedPreferences.Editor editor = this.preferences.edit();
        editor.remove("co.ralmevan.assistant.search_classified_history");
        editor.apply();

        Intent intent = new Intent("kSearchHistoryManagerChangedNotification");
        BroadcastHub.getInstance().sendBroadcast(intent);
    }

    public void clearUserHistory() {
        this.userHistory.clear();

        SharedPreferences.Editor editor = this.preferences.edit();
        editor.remove("co.ralmevan.assistant.search_user_history");
        editor.apply();

        Intent intent = new Intent("kSearchHistoryManagerChangedNotification");
        BroadcastHub.getInstance().sendBroadcast(intent);
    }
}
