/*
 * Keeps a per-user SQLite database of viewed listings behind one process-wide instance. open
 * closes any current database and opens the user's file, and close ends it. While no file is open,
 * addBrowseHistory does nothing and getBrowseHistory returns an empty list. Each listing is stored
 * as JSON and rebuilt through Listing.fromJson when read.
 */
package com.ralmevan.geclassifiedkit.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geclassifiedkit.model.Listing;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The signed-in user's local data, one SQLite file per user: the listings the user opened (browse
 * history), newest view last. Open it for the user at sign-in or start, close it on exit.
 */
public class UserDataStore {

    private static UserDataStore instance;
    private static final Object lock = new Object();

    public static UserDataStore getInstance() {
        // The lock makes concurrent first calls create a single instance; later calls return that
        // same one.
        synchronized (lock) {
            if (instance == null) {
                instance = new UserDataStore();
            }
            return instance;
        }
    }

    private SQLiteDatabase database;

    private UserDataStore() {
    }

    /**
     * userId 42 opens "user_42.sqlite", apart from the chat store's files.
     */
    public void open(int userId) {
        // Closing first means switching users never leaves the previous user's database open.
        close();
        String databaseName = String.format(Locale.US, "user_%d.sqlite", userId);
        // getWritableDatabase creates the file and runs onCreate the first time this user's store
        // is opened.
        database = new Helper(AppContextHolder.getInstance().getContext(), databaseName).getWritableDatabase();
    }

    /**
     * Records that the user opened the listing: one row per listing, its time moved to now on a
     * second view. Nothing is recorded while no user's store is open.
     */
    public void addBrowseHistory(Listing listing) {
        if (database == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("listing_id", listing.getId());
        values.put("listing", listing.toJson());
        // Stored in seconds: a clock reading of 5,250 ms becomes 5.
        values.put("viewed", System.currentTimeMillis() / 1000);
        // listing_id is the primary key, so a second view replaces the old row, JSON and time
        // included, instead of adding another.
        database.insertWithOnConflict("browse_history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The listings the user opened, the most recently viewed first; empty while no user's store is
     * open.
     */
    public List<Listing> getBrowseHistory() {
        List<Listing> listings = new ArrayList<>();
        if (database == null) {
            return listings;
        }
        // Sorting by viewed DESC puts the latest view first; rows with the same second come back
        // in no fixed order.
        Cursor cursor = database.query("browse_history", new String[]{"listing"}, null, null, null, null, "viewed DESC");
        try {
            while (cursor.moveToNext()) {
                listings.add(Listing.fromJson(cursor.getString(0)));
            }
        } finally {
            // The cursor is closed even if Listing.fromJson throws partway through the rows.
            cursor.close();
        }
        return listings;
    }

    /**
     * Safe to call when nothing is open.
     */
    public void close() {
        if (database != null && database.isOpen()) {
            database.close();
        }
        // Clearing the field is what turns the other methods into no-ops until the next open.
        database = null;
    }

    private static class Helper extends SQLiteOpenHelper {

        private static final int DATABASE_VERSION = 1;

        Helper(Context context, String databaseName) {
            super(context, databaseName, null, DATABASE_VERSION);
        }

        /**
         * One row per listing: its id, the Listing JSON as shown, and when it was last opened
         * (unix seconds).
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE browse_history(" +
                    " listing_id INTEGER NOT NULL PRIMARY KEY," +
                    " listing TEXT," +
                    " viewed INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
