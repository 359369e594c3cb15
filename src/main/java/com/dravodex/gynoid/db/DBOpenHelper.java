/*
 * Defines the app's SQLite schema as SQL strings and opens one process-wide writable connection to
 * "dravodex.db" that every DAO obtains through getDB. SQLiteOpenHelper calls onCreate on a fresh
 * file and onUpgrade when the stored version is older than dbVersion. onUpgrade drops every table,
 * rebuilds them through onCreate and removes "syncCookie" from the "dravodex.prefs" preferences.
 * Every table carries a UNIQUE constraint whose conflict clause decides whether a repeated insert
 * replaces the old row or is ignored.
 */
package com.dravodex.gynoid.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBOpenHelper extends SQLiteOpenHelper {
    /**
     * Re-inserting an existing station_key deletes the old row and inserts the new one, so the row
     * gets a fresh _id; the three-column UNIQUE uses IGNORE instead.
     */
    private static final String CREATE_STATIONS_TABLE = 
        "CREATE TABLE stations(" +
        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "station_name TEXT NOT NULL, " +
        "station_sortname TEXT NOT NULL, " +
        "station_key TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, " +
        "UNIQUE(station_name, station_sortname, station_key) ON CONFLICT IGNORE)";
    
    private static final String CREATE_STATION_SORTNAMES_IDX =
        "CREATE INDEX station_sortname_idx ON stations(station_sortname)";
    
    /**
     * Maps tokens to station keys; an identical (token, station_key) pair is dropped silently, and
     * the token index serves lookups by token.
     */
    private static final String CREATE_STATION_TOKENS_TABLE =
        "CREATE TABLE station_tokens(" +
        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "token TEXT NOT NULL, " +
        "station_key TEXT NOT NULL, " +
        "UNIQUE(token, station_key) ON CONFLICT IGNORE)";
    
    private static final String CREATE_STATION_TOKEN_IDX =
        "CREATE INDEX station_token_idx ON station_tokens(token)";

    /**
     * REPLACE on thing_key keeps one usage row per key: writing a key again swaps in the new row,
     * with any omitted type, last_use or activity falling back to 0.
     */
    private static final String CREATE_USAGE_TABLE =
        "CREATE TABLE usages(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "thing_key TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, " +
        "thing_type INTEGER NOT NULL DEFAULT 0, " +
        "last_use INTEGER NOT NULL DEFAULT 0, " +
        "activity INTEGER NOT NULL DEFAULT 0, " +
        "UNIQUE(thing_key, thing_type) ON CONFLICT IGNORE)";
    
    private static final String CREATE_USAGE_ACTIVITY_IDX =
        "CREATE INDEX usage_activity_idx ON usages(activity)";
    
    private static final String CREATE_USAGE_USE_IDX =
        "CREATE INDEX usage_use_idx ON usages(last_use)";
    
    private static final String CREATE_USAGE_TYPE_IDX =
        "CREATE INDEX usage_type_idx ON usages(thing_type)";
    
    /**
     * Unlike the other key columns, favorite_key uses IGNORE: inserting a key that already exists
     * keeps the first row, including its favorite_type, and raises no error.
     */
    private static final String CREATE_FAVORITES_TABLE =
        "CREATE TABLE favorites(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "favorite_key TEXT NOT NULL UNIQUE ON CONFLICT IGNORE, " +
        "favorite_type INTEGER NOT NULL DEFAULT 0)";

    private static final String CREATE_FAVORITE_TYPES_IDX =
        "CREATE INDEX favorite_type_idx ON favorites(favorite_type)";
    
    /**
     * artist_key may be NULL, and REPLACE on media_key means a repeated track key overwrites its
     * title, sortname and artist.
     */
    private static final String CREATE_MEDIA_TABLE =
        "CREATE TABLE media(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "media_key TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, " +
        "media_title TEXT NOT NULL, " +
        "media_sortname TEXT NOT NULL, " +
        "artist_key TEXT)";

    private static final String CREATE_MEDIA_ARTISTKEY_IDX =
        "CREATE INDEX media_artistkey_idx ON media(artist_key)";
        
    private static final String CREATE_MEDIA_SORTNAME_IDX =
        "CREATE INDEX media_sortname_idx ON media(media_sortname)";
        
    /**
     * No column here is NOT NULL; SQLite lets several rows hold a NULL artist_key despite UNIQUE,
     * since NULLs never compare equal.
     */
    private static final String CREATE_ARTISTS_TABLE =
        "CREATE TABLE artists(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "artist_key TEXT UNIQUE ON CONFLICT REPLACE, " +
        "artist_name TEXT, " +
        "artist_sortname TEXT)";
    
    private static final String CREATE_ARTIST_SORTNAME_IDX =
        "CREATE INDEX artist_sortname_idx ON artists(artist_sortname)";
    
    private static final String CREATE_PLAYLISTS_TABLE =
        "CREATE TABLE playlists(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "playlist_key TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, " +
        "playlist_name TEXT NOT NULL, " +
        "playlist_sortname TEXT NOT NULL, " +
        "playlist_image TEXT, " +
        "playlist_type INTEGER NOT NULL DEFAULT 0, " +
        "playlist_trackcount INTEGER NOT NULL DEFAULT 0)";
    
    /**
     * A track can appear once per playlist; inserting the same pair again is ignored and keeps the
     * first track_number.
     */
    private static final String CREATE_PLAYLIST_TRACKS_TABLE =
        "CREATE TABLE playlist_tracks(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "playlist_key TEXT NOT NULL, " +
        "track_key TEXT NOT NULL, " +
        "track_number INTEGER NOT NULL DEFAULT 0, " +
        "UNIQUE(playlist_key, track_key) ON CONFLICT IGNORE)";
    
    /**
     * The index leads with track_key, so it serves queries that filter by track; queries by
     * playlist_key alone can't use it.
     */
    private static final String CREATE_PLAYLIST_TRACK_NUMBER_IDX =
        "CREATE INDEX playlist_track_number_idx ON playlist_tracks(track_key, track_number)";

    private static final String CREATE_PLAYLIST_ARTISTS_TABLE =
        "CREATE TABLE playlist_artists(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "artist_key TEXT NOT NULL, " +
        "playlist_key TEXT NOT NULL, " +
        "UNIQUE(artist_key, playlist_key) ON CONFLICT IGNORE)";
    
    /**
     * event_time is kept as the text received and event_key may be NULL; REPLACE on event_key does
     * not touch matching event_artists rows.
     */
    private static final String CREATE_EVENTS_TABLE =
        "CREATE TABLE events(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "event_key TEXT UNIQUE ON CONFLICT REPLACE, " +
        "event_time TEXT, " +
        "venue_key TEXT NOT NULL)";

    private static final String CREATE_EVENT_ARTISTS_TABLE =
        "CREATE TABLE event_artists(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "event_key TEXT NOT NULL, " +
        "artist_key TEXT NOT NULL, " +
        "UNIQUE(event_key, artist_key) ON CONFLICT IGNORE)";

    private static final String CREATE_EVENT_ARTISTS_EVENT_IDX =
        "CREATE INDEX event_artists_event_idx ON event_artists(event_key)";
    
    /**
     * venue_name is the only required field besides the key; latitude and longitude are stored as
     * REAL floats.
     */
    private static final String CREATE_VENUES_TABLE =
        "CREATE TABLE venues(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "venue_key TEXT UNIQUE ON CONFLICT REPLACE, " +
        "venue_name TEXT NOT NULL, " +
        "venue_city TEXT, " +
        "venue_state TEXT, " +
        "venue_zip TEXT, " +
        "venue_latitude REAL, " +
        "venue_longitude REAL)";
    
    /**
     * IF EXISTS lets onUpgrade run against any older schema, including one that lacks some of
     * these tables.
     */
    private static final String DROP_STATIONS =
            "DROP TABLE IF EXISTS stations";

    private static final String DROP_STATION_TOKENS =
            "DROP TABLE IF EXISTS station_tokens";
    
    private static final String DROP_USAGES =
            "DROP TABLE IF EXISTS usages";

    private static final String DROP_FAVORITES =
            "DROP TABLE IF EXISTS favorites";
    
    private static final String DROP_MEDIA =
            "DROP TABLE IF EXISTS media";
    
    private static final String DROP_ARTISTS =
            "DROP TABLE IF EXISTS artists";
    
    private static final String DROP_PLAYLISTS =
            "DROP TABLE IF EXISTS playlists";

    private static final String DROP_PLAYLIST_TRACKS =
            "DROP TABLE IF EXISTS playlist_tracks";
    
    private static final String DROP_PLAYLIST_ARTISTS =
            "DROP TABLE IF EXISTS playlist_artists";

    private static final String DROP_EVENTS =
            "DROP TABLE IF EXISTS events";
    
    private static final String DROP_EVENT_ARTISTS =
            "DROP TABLE IF EXISTS event_artists";
    
    private static final String DROP_VENUES =
            "DROP TABLE IF EXISTS venues";
    
    // IMPORTANT: If we need to change the structure of the tables, just increment dbVersion
    // which causes the app to nuke all tables in the database and start over
    private static final int dbVersion = 9;
    
    /**
     * The single connection handed to every caller of getDB; it is opened once, and no code here
     * closes it.
     */
    private static SQLiteDatabase db = null;
    /**
     * Used only by onUpgrade, to remove the stored syncCookie.
     */
    private SharedPreferences prefs;

    /**
     * synchronized so two threads racing on the first call can't open two connections; the
     * application context keeps the helper from holding an activity. Opening the writable database
     * is what triggers onCreate or onUpgrade.
     */
    public static synchronized SQLiteDatabase getDB(Context context) {
        if (db == null) {
            DBOpenHelper openHelper =
                    new DBOpenHelper(context.getApplicationContext(), "dravodex.db", null, dbVersion);
            db = openHelper.getWritableDatabase();
            // Turns on SQLiteDatabase's internal locking so the shared handle can be used from
            // several threads.
            db.setLockingEnabled(true);
        }
        return db;
    }

    /**
     * Prefs are fetched here because onUpgrade receives only the database, not a Context.
     */
    public DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        prefs = context.getSharedPreferences("dravodex.prefs", Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This runs nested inside the transaction SQLiteOpenHelper already holds. A failure here
        // is logged and rethrown, so the whole schema is rolled back together and the open fails
        // instead of handing out an empty database.
        db.beginTransaction();
        try {
            // Each CREATE INDEX follows its table, since indexing a table that doesn't exist yet
            // fails; playlist_artists and venues get no index.
            db.execSQL(CREATE_STATIONS_TABLE);
            db.execSQL(CREATE_STATION_SORTNAMES_IDX);
            db.execSQL(CREATE_STATION_TOKENS_TABLE);
            db.execSQL(CREATE_STATION_TOKEN_IDX);
            db.execSQL(CREATE_USAGE_TABLE);
            db.execSQL(CREATE_USAGE_ACTIVITY_IDX);
            db.execSQL(CREATE_USAGE_TYPE_IDX);
            db.execSQL(CREATE_USAGE_USE_IDX);
            db.execSQL(CREATE_FAVORITES_TABLE);
            db.execSQL(CREATE_FAVORITE_TYPES_IDX);
            db.execSQL(CREATE_MEDIA_TABLE);
            db.execSQL(CREATE_MEDIA_ARTISTKEY_IDX);
            db.execSQL(CREATE_MEDIA_SORTNAME_IDX);
            db.execSQL(CREATE_ARTISTS_TABLE);
            db.execSQL(CREATE_ARTIST_SORTNAME_IDX);
            db.execSQL(CREATE_PLAYLISTS_TABLE);
            db.execSQL(CREATE_PLAYLIST_TRACKS_TABLE);
            db.execSQL(CREATE_PLAYLIST_TRACK_NUMBER_IDX);
            db.execSQL(CREATE_PLAYLIST_ARTISTS_TABLE);
            db.execSQL(CREATE_EVENTS_TABLE);
            db.execSQL(CREATE_EVENT_ARTISTS_TABLE);
            db.execSQL(CREATE_EVENT_ARTISTS_EVENT_IDX);
            db.execSQL(CREATE_VENUES_TABLE);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("Gynoid DBOpenHelper", "creation failed", e);
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // If we need to upgrade, we want to completely clear the syncCookie
        db.beginTransaction();
        try {
            // oldVersion and newVersion are ignored: any step, say 8 to 9, drops every table with
            // its rows, and no table declares foreign keys, so the drop order doesn't matter.
            db.execSQL(DROP_STATIONS);
            db.execSQL(DROP_STATION_TOKENS);
            db.execSQL(DROP_USAGES);
            db.execSQL(DROP_FAVORITES);
            db.execSQL(DROP_MEDIA);
            db.execSQL(DROP_ARTISTS);
            db.execSQL(DROP_PLAYLISTS);
            db.execSQL(DROP_PLAYLIST_TRACKS);
            db.execSQL(DROP_PLAYLIST_ARTISTS);
            db.execSQL(DROP_EVENTS);
            db.execSQL(DROP_EVENT_ARTISTS);
            db.execSQL(DROP_VENUES);
            // onCreate opens a transaction nested in this one, so its rethrown failure rolls back
            // the drops as well.
            onCreate(db);
            db.setTransactionSuccessful();

            // Reached only after every drop and create succeeded, since any failure throws first;
            // commit() writes the removal synchronously.
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.remove("syncCookie");
            prefsEdit.commit();
        } catch (Exception e) {
            Log.e("Gynoid DBOpenHelper", "upgrade failed", e);
            // The open fails too, rather than going on with the old schema.
            throw e;
        } finally {
            db.endTransaction();
        }
    }
}
