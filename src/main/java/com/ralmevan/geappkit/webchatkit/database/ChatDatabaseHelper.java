/*
 * Defines the SQLite schema for one chat database file, for use by Android's SQLiteOpenHelper. The
 * helper calls onCreate when the file has no tables yet. It calls onUpgrade when the file's stored
 * version is lower than DATABASE_VERSION. onCreate builds the current schema in one go, while
 * onUpgrade applies the steps one version at a time.
 */
package com.ralmevan.geappkit.webchatkit.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ChatDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this value makes SQLiteOpenHelper run onUpgrade on existing files. A matching step
     * is then needed there so that old files end up with the same tables as onCreate makes.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * The factory is null, so the platform's default cursors are used. ChatStore passes a file
     * name built from the user id.
     */
    public ChatDatabaseHelper(Context ctx, String databaseName) {
        super(ctx, databaseName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // "INTEGER NOT NULL PRIMARY KEY" makes id SQLite's rowid. Inserts that leave id out, as
        // toChatValues does, get a new id assigned.
        String cmd = "CREATE TABLE chat(" +
                " id INTEGER NOT NULL PRIMARY KEY," +
                " user_id INTEGER," +
                " message TEXT," +
                " message_count INTEGER," +
                " updated INTEGER)";
        db.execSQL(cmd);
        cmd = "CREATE TABLE chat_message(" +
                " id INTEGER NOT NULL PRIMARY KEY," +
                " from_user_id INTEGER," +
                " to_user_id INTEGER," +
                " type INTEGER," +
                " content TEXT," +
                " created INTEGER)";
        db.execSQL(cmd);
        // The send queue's id is also left to SQLite. "user_id" holds the receiver of the outgoing
        // message.
        cmd = "CREATE TABLE chat_send_message(" +
                " id INTEGER NOT NULL PRIMARY KEY," +
                " user_id INTEGER," +
                " type INTEGER," +
                " content TEXT," +
                " status INTEGER," +
                " created INTEGER)";
        db.execSQL(cmd);
        cmd = "CREATE TABLE chat_user(" +
                " id INTEGER NOT NULL PRIMARY KEY," +
                " username TEXT," +
                " avatar TEXT," +
                " date_joined INTEGER," +
                " blocking INTEGER," +
                " reviewing INTEGER," +
                " updated INTEGER)";
        db.execSQL(cmd);
        // Holds at most one marker per user, as setDeleteMarker keeps it.
        cmd = "CREATE TABLE delete_message(" +
                " id INTEGER NOT NULL PRIMARY KEY," +
                " chat_user_id INTEGER," +
                " message_id INTEGER)";
        db.execSQL(cmd);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            String cmd = "CREATE TABLE delete_message(" +
                    " id INTEGER NOT NULL PRIMARY KEY," +
                    " chat_user_id INTEGER," +
                    " message_id INTEGER)";
            db.execSQL(cmd);
        }
        if (oldVersion < 3) {
            // DEFAULT 0 gives existing user rows a reviewing value of 0, which getChatUser reads
            // as false.
            String cmd = "ALTER TABLE chat_user ADD COLUMN reviewing INTEGER DEFAULT 0";
            db.execSQL(cmd);
        }
    }
}
