/*
 * Serves the music library from two sources: the device's MediaStore, read through the
 * ContentResolver, and a local SQLite database of media, artists, playlists and their links,
 * filled from diff files. A single shared instance compiles every write statement once against the
 * database from DBOpenHelper and reuses them. Read methods return cursors whose column positions
 * match the COL_ constants, and the artist list from both sources is merged into one sortname
 * order. The file-based insertMedia reads a header, then wipes or deletes, then inserts one artist
 * line at a time through the list-based insertMedia inside an outer transaction.
 */
package com.dravodex.gynoid.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Artists;
import android.util.Log;

import com.dravodex.gynoid.util.TextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data Access Object for all media queries and operations.
 */
public class MediaDAO {

    public static final String KEY_PLAYLISTS_ARTIST = "#####";

    /**
     * Each compiled statement keeps its bindings between executions, so every insert below rebinds
     * each parameter before calling execute.
     */
    private static final String INSERT_MEDIA = "INSERT INTO media(media_key, " +
            "media_title, media_sortname, artist_key) VALUES(?, ?, ?, ?)";
    private static final String INSERT_ARTIST = "INSERT INTO artists(artist_key, " +
            "artist_name, artist_sortname) VALUES(?, ?, ?)";
    private static final String INSERT_PLAYLIST = "INSERT INTO playlists(playlist_key, " +
            "playlist_name, playlist_sortname, playlist_type, playlist_trackcount) VALUES(?, ?, ?, ?, ?)";

    private static final String INSERT_PLAYLIST_TRACK = "INSERT INTO playlist_tracks(playlist_key, " +
            "track_key, track_number) VALUES(?, ?, ?)";
    private static final String INSERT_PLAYLIST_ARTIST = "INSERT INTO playlist_artists(artist_key, " +
            "playlist_key) VALUES(?, ?)";

    /**
     * Writes one row per playlist that has tracks, copying its columns and putting count(*) of its
     * joined playlist_tracks rows in playlist_trackcount. A playlist with no tracks produces no
     * row, because the JOIN is an inner join. insertMedia appends a HAVING clause to limit it to
     * chosen keys.
     */
    private static final String UPDATE_PLAYLIST_TRACKCOUNTS = "INSERT INTO playlists " +
            "(playlist_key, playlist_name, playlist_sortname, playlist_image, playlist_type, playlist_trackcount) " +
            "SELECT playlists.playlist_key, playlists.playlist_name, playlists.playlist_sortname, " +
            "playlists.playlist_image, playlists.playlist_type, count(*) FROM playlists " +
            "JOIN playlist_tracks ON playlists.playlist_key = playlist_tracks.playlist_key " +
            "GROUP BY playlists.playlist_key";
    /**
     * A playlist is empty when the LEFT OUTER JOIN finds no matching playlist_tracks row, which
     * leaves track_key NULL.
     */
    private static final String DELETE_EMPTY_PLAYLISTS =
            "DELETE FROM playlists WHERE playlists.playlist_key IN " +
            "(select playlists.playlist_key from playlists " +
            "LEFT OUTER JOIN playlist_tracks " +
            "ON playlists.playlist_key = playlist_tracks.playlist_key " +
            "WHERE playlist_tracks.track_key IS NULL)";
    /**
     * Removes artist-to-playlist links whose playlist no longer exists, so this must run after the
     * empty playlists are deleted.
     */
    private static final String DELETE_EMPTY_PLAYLIST_ARTISTS =
            "DELETE FROM playlist_artists WHERE playlist_artists.playlist_key IN " +
            "(SELECT playlist_artists.playlist_key from playlist_artists " +
            "LEFT OUTER JOIN playlists ON playlist_artists.playlist_key = playlists.playlist_key " +
            "WHERE playlists.playlist_key IS NULL)";
    /**
     * Removes artists left with no playlist link, so this must run after the dangling links are
     * deleted.
     */
    private static final String DELETE_EMPTY_ARTISTS =
            "DELETE FROM artists WHERE artists.artist_key IN " +
            "(SELECT artists.artist_key FROM artists " +
            "LEFT OUTER JOIN playlist_artists " +
            "ON artists.artist_key = playlist_artists.artist_key " +
            "WHERE playlist_artists.playlist_key IS NULL)";

    private static final String WIPE_MEDIA = "DELETE FROM media";
    private static final String WIPE_ARTISTS = "DELETE FROM artists";
    private static final String WIPE_PLAYLISTS = "DELETE FROM playlists";
    private static final String WIPE_PLAYLIST_TRACKS = "DELETE FROM playlist_tracks";
    private static final String WIPE_PLAYLIST_ARTISTS = "DELETE FROM playlist_artists";

    /**
     * These positions index the merged artist rows: 0 _id, 1 artist_key, 2 artist_localkey, 3
     * artist_name, 4 track_count, 5 album_count, 6 artist_sortname, matching
     * matrixArtistInfoColumns.
     */
    public static final int COL_ARTISTINFO_KEY = 1;
    public static final int COL_ARTISTINFO_LOCALKEY = 2;
    public static final int COL_ARTISTINFO_NAME = 3;
    public static final int COL_ARTISTINFO_TRACKCOUNT = 4;
    public static final int COL_ARTISTINFO_ALBUMCOUNT = 5;
    public static final int COL_ARTISTINFO_SORTNAME = 6;
    /**
     * These positions index rows from getPlaylistInfoCursorForArtist, whose local and remote
     * column lists both put _id, key, local key, name and track count at 0 to 4.
     */
    public static final int COL_PLAYLISTINFO_KEY = 1;
    public static final int COL_PLAYLISTINFO_LOCALKEY = 2;
    public static final int COL_PLAYLISTINFO_NAME = 3;
    public static final int COL_PLAYLISTINFO_TRACKCOUNT = 4;
    /**
     * These positions index track rows: 0 _id, 1 media key, 2 title, 3 track number, 4 artist
     * name. Position 5 (album key) exists only in the MediaStore query of
     * getTrackInfoForLocalPlaylistKey.
     */
    public static final int COL_TRACKINFO_KEY = 1;
    public static final int COL_TRACKINFO_TITLE = 2;
    public static final int COL_TRACKINFO_INDEX = 3;
    public static final int COL_TRACKINFO_ARTIST = 4;
    public static final int COL_TRACKINFO_ALBUMKEY = 5;

    /**
     * Set once by the synchronized getInstance and never cleared, so every caller shares the same
     * database handle and compiled statements.
     */
    private static MediaDAO instance = null;

    /**
     * MediaStore artists have no remote key and no sortname column, so artist_key is NULL and the
     * row is one column shorter than the database rows.
     */
    private static String[] localArtistInfoColumns = new String[] {
        Artists._ID + " AS _id",
        "NULL AS artist_key",
        Artists.ARTIST_KEY + " AS artist_localkey",
        Artists.ARTIST + " AS artist_name",
        Artists.NUMBER_OF_TRACKS + " AS track_count",
        Artists.NUMBER_OF_ALBUMS + " AS album_count",
    };

    /**
     * The LEFT JOINs keep an artist with no playlists, giving one row with NULL playlist columns.
     * Grouped by artist_key, an artist with two albums of 10 and 12 tracks yields album_count 2
     * and track_count 22.
     */
    private static String artistInfoTable =
        "artists LEFT JOIN playlist_artists ON " +
        "artists.artist_key = playlist_artists.artist_key " +
        "LEFT JOIN playlists ON " +
        "playlist_artists.playlist_key = playlists.playlist_key";
    private static String[] artistInfoColumns = new String[] {
        "artists._id AS _id",
        "artists.artist_key AS artist_key",
        "NULL AS artist_localkey",
        "artists.artist_name AS artist_name",
        "sum(playlists.playlist_trackcount) AS track_count",
        "count(*) AS album_count",
        "artists.artist_sortname AS artist_sortname",
    };
    private static String[] matrixArtistInfoColumns = new String[] {
        "_id",
        "artist_key",
        "artist_localkey",
        "artist_name",
        "track_count",
        "album_count",
        "artist_sortname",
    };

    /**
     * Local albums stand in for playlists. The NULL column fills the remote key position, and
     * ALBUM_KEY fills the local key position at COL_PLAYLISTINFO_LOCALKEY.
     */
    private static String[] localArtistPlaylistInfoColumns = new String[] {
        MediaStore.Audio.Albums._ID + " AS _id",
        "NULL",
        MediaStore.Audio.Albums.ALBUM_KEY,
        MediaStore.Audio.Albums.ALBUM + " AS playlist_name",
        MediaStore.Audio.Albums.NUMBER_OF_SONGS+ " AS playlist_trackcount",
    };

    private static String artistPlaylistInfoTable =
        "playlist_artists LEFT JOIN playlists ON " +
        "playlist_artists.playlist_key = playlists.playlist_key";
    private static String[] artistPlaylistInfoColumns = new String[] {
        "playlists._id",
        "playlists.playlist_key",
        "NULL",
        "playlists.playlist_name",
        "playlists.playlist_trackcount",
    };

    /**
     * Joins each playlist entry to its media row and that media's artist. The LEFT JOINs keep an
     * entry even when its media or artist row is absent, and give NULL columns in that case.
     */
    private static String playlistTrackInfoTable =
        "playlist_tracks LEFT JOIN media ON " +
        "playlist_tracks.track_key = media.media_key " +
        "LEFT JOIN artists ON " +
        "media.artist_key = artists.artist_key";
    private static String[] playlistTrackInfoColumns = new String[] {
        "media._id",
        "media.media_key",
        "media.media_title",
        "playlist_tracks.track_number",
        "artists.artist_name",
    };

    /**
     * The file path (DATA) serves as media_key for local tracks, and the aliases line the columns
     * up with playlistTrackInfoColumns.
     */
    private static String[] localPlaylistTrackInfoColumns = new String[] {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA + " AS media_key",
            MediaStore.Audio.Media.TITLE + " AS media_title",
            MediaStore.Audio.Media.TRACK + " AS track_number",
            MediaStore.Audio.Media.ARTIST + " AS artist_name",
            MediaStore.Audio.Media.ALBUM_KEY,
    };

    private static String[] localAlbumArtColumns = new String[] {
        MediaStore.Audio.Albums.ALBUM_ART,
    };

    private static String[] playlistTracksColumns = new String[] {
        "track_key",
    };

    private static String[] playlistNameColumns = new String[] {
        "playlist_name",
    };

    private static String[] localAlbumNameColumns = new String[] {
        MediaStore.Audio.Albums.ALBUM,
    };

    private SQLiteDatabase db;

    private ContentResolver contentResolver;

    private SQLiteStatement insertMediaStatement;
    private SQLiteStatement insertArtistStatement;
    private SQLiteStatement insertPlaylistStatement;
    private SQLiteStatement insertPlaylistTrackStatement;
    private SQLiteStatement insertPlaylistArtistStatement;
    private SQLiteStatement updatePlaylistTrackCountsStatement;
    private SQLiteStatement deleteEmptyPlaylistsStatement;
    private SQLiteStatement deleteEmptyPlaylistArtistsStatement;
    private SQLiteStatement deleteEmptyArtistsStatement;

    private SQLiteStatement wipeMediaStatement;
    private SQLiteStatement wipeArtistsStatement;
    private SQLiteStatement wipePlaylistsStatement;
    private SQLiteStatement wipePlaylistTracksStatement;
    private SQLiteStatement wipePlaylistArtistsStatement;

    /**
     * Creates the instance on first call only. Later Context arguments are ignored.
     */
    public synchronized static MediaDAO getInstance(Context c) {
        if(instance == null) {
            instance = new MediaDAO(c);
        }
        return instance;
    }

    /**
     * Opens the database and compiles all fifteen statements up front. Any SQL error in the
     * constants therefore fails here and not at first use.
     */
    private MediaDAO(Context c) {
        db = DBOpenHelper.getDB(c);
        contentResolver = c.getContentResolver();

        insertMediaStatement = db.compileStatement(INSERT_MEDIA);
        insertArtistStatement = db.compileStatement(INSERT_ARTIST);
        insertPlaylistStatement = db.compileStatement(INSERT_PLAYLIST);
        insertPlaylistTrackStatement = db.compileStatement(INSERT_PLAYLIST_TRACK);
        insertPlaylistArtistStatement = db.compileStatement(INSERT_PLAYLIST_ARTIST);
        updatePlaylistTrackCountsStatement = db.compileStatement(UPDATE_PLAYLIST_TRACKCOUNTS);
        deleteEmptyPlaylistsStatement = db.compileStatement(DELETE_EMPTY_PLAYLISTS);
        deleteEmptyPlaylistArtistsStatement = db.compileStatement(DELETE_EMPTY_PLAYLIST_ARTISTS);
        deleteEmptyArtistsStatement = db.compileStatement(DELETE_EMPTY_ARTISTS);

        wipeMediaStatement = db.compileStatement(WIPE_MEDIA);
        wipeArtistsStatement = db.compileStatement(WIPE_ARTISTS);
        wipePlaylistsStatement = db.compileStatement(WIPE_PLAYLISTS);
        wipePlaylistTracksStatement = db.compileStatement(WIPE_PLAYLIST_TRACKS);
        wipePlaylistArtistsStatement = db.compileStatement(WIPE_PLAYLIST_ARTISTS);
    }

    /**
     * Queries all MediaStore artists, with no filter and the provider's default order, and all
     * database artists grouped and ordered by sortname. It then merges the two results into one
     * list.
     */
    public Cursor getArtistInfoCursor() {
        // Get local artists from the media store
        Cursor localArtists  = contentResolver.query(Artists.EXTERNAL_CONTENT_URI, localArtistInfoColumns,
                null, null, null);

        // Get remote artists from the database
        Cursor dbArtists = db.query(artistInfoTable, artistInfoColumns, null, null, "artists.artist_key", null,
                "artist_sortname ASC");

        return mergeArtistInfoCursors(localArtists, dbArtists);
    }

    /**
     * Two-way merge of artist rows ordered by sortname. The local rows are sorted in memory, while
     * the database cursor is already ordered by its query. When both sides have the same sortname,
     * they become a single row.
     */
    private Cursor mergeArtistInfoCursors(Cursor localArtists, Cursor dbArtists) {
        int localCount = localArtists == null ? 0 : localArtists.getCount();
        int dbCount = dbArtists == null ? 0 : dbArtists.getCount();

        // we don't need to do anything special if one is 0
        if (localCount == 0) {
            if (localArtists != null) {
                localArtists.close();
            }
            return dbArtists;
        } else if (dbCount == 0) {
            if (dbArtists != null) {
                dbArtists.close();
            }
            return localArtists;
        }

        // the column set is slightly different between the two cursors so use a resultset based on the columns
        // from dbArtists; local rows get a computed sortname.
        MatrixCursor result = new MatrixCursor(matrixArtistInfoColumns, dbArtists.getCount() + localCount);

        // step 1 -- sort the local cursor by artist sortname
        ArrayList<Object[]> localArr = new ArrayList<Object[]>(localCount);
        // Copies each MediaStore row, which has six columns, into a seven-element array so it
        // matches the layout of the database rows.
        for (int i=0; i<localCount; i++) {
            localArtists.moveToPosition(i);
            // Local rows have no sortname column, so one is computed from the lowercased name and
            // stored at the same index as artist_sortname in the remote rows.
            String sort = TextUtil.getSortname(localArtists.getString(COL_ARTISTINFO_NAME).toLowerCase());
            localArr.add(new Object[] { localArtists.getString(0), localArtists.getString(1), localArtists.getString(2),
                      localArtists.getString(3), localArtists.getString(4), localArtists.getString(5), sort });
        }
        Collections.sort(localArr, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] one, Object[] two) {
                String sort1 = (String)one[COL_ARTISTINFO_SORTNAME];
                String sort2 = (String)two[COL_ARTISTINFO_SORTNAME];
                return sort1.compareTo(sort2);
            }
        });

        // step 2 -- walk over the two cursors rows simultaneously until both end
        int idxLocal = 0;
        // Both lists are non-empty here, so the first element of each exists. From now on a null
        // row means that side is used up.
        Object[] localRow = localArr.get(idxLocal);
        dbArtists.moveToFirst();
        Object[] dbRow = new Object[] { dbArtists.getString(0), dbArtists.getString(1), dbArtists.getString(2),
                dbArtists.getString(3), dbArtists.getString(4), dbArtists.getString(5), dbArtists.getString(6) };
        boolean needsDB;
        // Each pass emits one row: the side with the smaller sortname, or a merged row on a tie. A
        // used-up side compares as larger, so the other side drains. The loop ends when the local
        // index reaches its count and the database cursor is past its last row.
        do {
            int compare;
            if (localRow == null) {
                compare = 1;
            } else if (dbRow == null) {
                compare = -1;
            } else {
                String key1 = (String) localRow[COL_ARTISTINFO_SORTNAME];
                String key2 = (String) dbRow[COL_ARTISTINFO_SORTNAME];
                compare = key1.compareTo(key2);
            }

            // Only the local side advances; needsDB stays false, so the same database row is
            // compared again on the next pass.
            if (compare < 0) {
                result.addRow(localRow);
                if (++idxLocal < localCount) {
                    localRow = localArr.get(idxLocal);
                } else {
                    localRow = null;
                }
                needsDB = false;
            } else if (compare > 0) {
                result.addRow(dbRow);
                needsDB = true;
            } else { // name are <=> equal
                // An artist already exists in the music db just increment
                //   this is true for other artists that may exist in the shared collection IFF they have the
                //   same artist name.  Likely but not guaranteed to be the same artist.
                localRow[COL_ARTISTINFO_KEY] = dbRow[COL_ARTISTINFO_KEY];

                // We mung the number of tracks and albums
                try {
                    // Counts are stored as strings, so they are parsed, added and turned back into
                    // strings. If either parse fails, the catch leaves whatever was not yet
                    // updated at its local value.
                    localRow[COL_ARTISTINFO_ALBUMCOUNT] = Integer.toString(Integer.parseInt((String)localRow[COL_ARTISTINFO_ALBUMCOUNT]) + Integer.parseInt((String) dbRow[COL_ARTISTINFO_ALBUMCOUNT]));
                    localRow[COL_ARTISTINFO_TRACKCOUNT] = Integer.toString(Integer.parseInt((String)localRow[COL_ARTISTINFO_TRACKCOUNT]) + Integer.parseInt((String) dbRow[COL_ARTISTINFO_TRACKCOUNT]));
                } catch (Exception e) { }

                // Add the merged local artist to the result
                result.addRow(localRow);
                if (++idxLocal < localCount) {
                    localRow = localArr.get(idxLocal);
                } else {
                    localRow = null;
                }

                // Advance both cursors
                needsDB = true;
            }

            // advance the db cursor
            if (needsDB) {
                if (dbArtists.moveToNext()) {
                    dbRow = new Object[] { dbArtists.getString(0), dbArtists.getString(1), dbArtists.getString(2),
                            dbArtists.getString(3), dbArtists.getString(4), dbArtists.getString(5), dbArtists.getString(6) };
                } else {
                    dbRow = null;
                }
            }
        } while (idxLocal < localCount || !dbArtists.isAfterLast());

        // Both sources are closed once copied, so only the MatrixCursor stays open for the caller.
        localArtists.close();
        dbArtists.close();

        return result;
    }

    /**
     * Either key may be null or the literal string "null", and each sub-query is skipped in that
     * case. The MergeCursor lists local albums first, by album name, then remote playlists by
     * sortname. It has no rows when both keys are absent.
     */
    public Cursor getPlaylistInfoCursorForArtist(String clientKey, String localArtistKey) {
        // make a cursor for the local music db.
        ArrayList<Cursor> cursorList = new ArrayList<Cursor>();
        if (localArtistKey != null && !localArtistKey.equals("null") ) {
            String where = MediaStore.Audio.Media.ARTIST_KEY + " = ?";
            Cursor localPlaylists  = contentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    localArtistPlaylistInfoColumns, where, new String[] { localArtistKey }, "album ASC");
            cursorList.add(localPlaylists);
        }

        // make a cursor for the remote db.
        if (clientKey != null && !clientKey.equals("null")) {
            Cursor dbPlaylists = db.query(artistPlaylistInfoTable, artistPlaylistInfoColumns,
                        "playlist_artists.artist_key = ?", new String[] { clientKey }, null, null,
                        "playlists.playlist_sortname ASC");
            cursorList.add(dbPlaylists);
        }

        // return the overall cursor

        Cursor[] cursorArr = new Cursor[cursorList.size()];
        return new MergeCursor(cursorList.toArray(cursorArr));
    }

    /**
     * Returns the tracks of one remote playlist in track_number order, with the title and artist
     * name joined in.
     */
    public Cursor getTrackInfoForPlaylistKey(String playlistKey) {
        return db.query(playlistTrackInfoTable, playlistTrackInfoColumns,
                "playlist_tracks.playlist_key = ?", new String [] { playlistKey }, null, null,
                "playlist_tracks.track_number ASC");
    }

    /**
     * A local playlist key is a MediaStore album key. Its tracks come back ordered by the
     * provider's track column.
     */
    public Cursor getTrackInfoForLocalPlaylistKey(String localPlaylistKey) {
        return contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, localPlaylistTrackInfoColumns,
                MediaStore.Audio.Media.ALBUM_KEY + " = ?", new String[] { localPlaylistKey }, "track ASC");
    }

    /**
     * Returns the album art value of the first matching album, or null when no album has this key.
     */
    public String getAlbumArtForLocalAlbumKey(String localAlbumKey) {
        String retVal = null;
        Cursor cursor = contentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, localAlbumArtColumns,
                    MediaStore.Audio.Albums.ALBUM_KEY + " = ?", new String[] { localAlbumKey }, null);
        if (cursor.moveToFirst()) {
            retVal = cursor.getString(0);
        }
        cursor.close();
        return retVal;
    }

    /**
     * The array is sized from the row count, and each slot gets a track key in track_number order.
     * An unknown key yields an empty array.
     */
    public String[] getTrackKeysForPlaylistKey(String playlistKey) {
        Cursor cursor = db.query("playlist_tracks", playlistTracksColumns,
                "playlist_key = ?", new String[] { playlistKey }, null, null, "track_number ASC");
        int size = cursor.getCount();
        String[] retVal = new String[size];
        for(int i = 0; cursor.moveToNext() && i < size; i++) {
            retVal[i] = cursor.getString(0);
        }
        cursor.close();
        return retVal;
    }

    /**
     * Looks up the album name in the MediaStore when isLocal is set, and the playlist name in the
     * database otherwise. Returns an empty string when no row matches.
     */
    public String getPlaylistName(String playlistKey, boolean isLocal) {
        String retVal = "";
        Cursor cursor = null;
        if (isLocal) {
            cursor = contentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, localAlbumNameColumns,
                    MediaStore.Audio.Albums.ALBUM_KEY + " = ?", new String[] { playlistKey }, null);
        } else {
            cursor = db.query("playlists", playlistNameColumns, "playlist_key = ?", new String[] { playlistKey }, null, null, null);
        }
        if (cursor.moveToFirst()) {
            retVal = cursor.getString(0);
        }
        cursor.close();
        return retVal;
    }

    /**
     * Applies a diff file. The first five lines are the library version, a wipe flag, a JSON array
     * of media keys to delete, a missed-item count and an artist-line count. Each later line is a
     * JSON object for one artist. retCounts receives {lines applied, declared lines, missed
     * items}. retLibraryVersion[0] receives the version line.
     */
    public boolean insertMedia(File diffFile, int[] retCounts, String[] retLibraryVersion) {

        FileReader fr = null;
        try {
            // Open Differences File...
            fr = new FileReader(diffFile);
            BufferedReader reader = new BufferedReader(fr, 8192);
    
            boolean bSuccess = true;
            
            // Read all the header lines...
    
            // Line 1: new library version...
            retLibraryVersion[0] = reader.readLine();
    
            // Line 2: wipe everything flag...
            String wipeStr = reader.readLine();
    
            // Line 3: list of media keys to delete...
            String deleteStr = reader.readLine();
    
            // Line 4: num missed media items...
            String numMissedStr = reader.readLine();
            
            // Line 5: number of lines (artists) in the file...
            String numArtistsStr = reader.readLine();
            // A file shorter than five lines leaves this null, so nothing is applied and true is
            // returned. A non-numeric header line throws and is caught below, returning false.
            if (numArtistsStr != null) {

                int numReps = 0;
                int numLines = Integer.parseInt(numArtistsStr);

                retCounts[0] = numReps;
                retCounts[1] = numLines;
                retCounts[2] = Integer.parseInt(numMissedStr);

                // Wipe and delete are mutually exclusive.
                int wipe = Integer.parseInt(wipeStr);
                // A flag of 1 clears all five tables. Any other value deletes only the listed
                // keys, cascading to empty playlists and artists. Either runs in its own
                // transaction before the outer one starts.
                if (wipe == 1) {
                    wipe();
                } else {
                    JSONArray json = new JSONArray(deleteStr);
                    if (!bSuccess || !deleteMedia(json, true)) {
                        bSuccess = false;
                    }
                }
                
                // Outer transaction over all artist lines. Each call to the list-based insertMedia
                // nests its own transaction inside this one, so one failed line keeps the whole
                // batch from committing.
                db.beginTransaction();
                
                // Read through all the lines (one per artist)...
                String line;
                try {
                    while (bSuccess && (line = reader.readLine()) != null) 
                    {
                        // Get the library object (has albums, then media, then artist keys)...
                        JSONObject libraryItemJSON = new JSONObject(line);
                        // Each line's object holds an "a" array of album (playlist) objects and an
                        // "m" array of media objects. The artist fields are read from the same
                        // object by ArtistData.
                        JSONArray albumsArray = libraryItemJSON.getJSONArray("a");
                        JSONArray mediaArray = libraryItemJSON.getJSONArray("m");

                        // Init ArtistData object...
                        ArtistData artistData = new ArtistData(libraryItemJSON);
                        ArrayList<ArtistData> artistDataList = new ArrayList<ArtistData>(1);
                        artistDataList.add(artistData);

                        // Build Playlist data objects...
                        int playlistsNum = albumsArray.length();
                        ArrayList<PlaylistData> playlistDataList = new ArrayList<PlaylistData>(playlistsNum);
                        for (int i = 0; i < playlistsNum; i++) {
                            JSONObject jsonObj = albumsArray.getJSONObject(i);
                            PlaylistData data = new PlaylistData(jsonObj);
                            data.artistKey = artistData.artistKey;
                            // The artist's albumSet collects each playlist key. insertMedia later
                            // turns that set into playlist_artists links.
                            artistData.albumSet.add(data.playlistKey);
                            playlistDataList.add(new PlaylistData(jsonObj));
                        }

                        // Build media data objects...
                        int mediaNum = mediaArray.length();
                        ArrayList<MediaData> mediaDataList = new ArrayList<MediaData>(mediaNum);
                        for (int i = 0; i < mediaNum; i++) {
                            JSONObject jsonObj = mediaArray.getJSONObject(i);
                            MediaData mediaData = new MediaData(jsonObj);
                            // Every media row on this line gets the line's artist key, written to
                            // media.artist_key.
                            mediaData.artistKey = artistData.artistKey;
                            mediaDataList.add(mediaData);
                        }

                        // Do the insert...
                        bSuccess = bSuccess && insertMedia(mediaDataList, artistDataList, playlistDataList, false);
                        
                        // Keep track of numReps...
                        if (bSuccess) {
                            // retCounts[0] counts the lines applied so far, so on failure it shows
                            // how many went in before the stop.
                            retCounts[0] = ++numReps;
                            // Gives other threads a chance to use the database between artist
                            // lines.
                            db.yieldIfContendedSafely();
                        }
                    }

                    // On success, commit the transaction...
                    if (bSuccess) {
                        db.setTransactionSuccessful();
                    }
                }
                catch (Exception e) {
                    bSuccess = false;
                }
                finally {
                    // Without setTransactionSuccessful having been called, ending the transaction
                    // rolls back every line applied in it.
                    db.endTransaction();
                }
            }
            
            return bSuccess;
        } 
        catch (Exception e) {
            Log.e("Media DAO", "insertMedia diffFile", e);
        }
        finally {
            // Closing the reader under the BufferedReader closes the file.
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                }
            }
        }
        
        return false;
    }
    
    /**
     * Inserts media, playlists with their track entries, artists, and artist-to-playlist links, in
     * that order, inside one transaction. If wipe is set, all tables are cleared first. Any
     * exception rolls the whole call back and returns false.
     */
    public boolean insertMedia(ArrayList<MediaData> mediaList, ArrayList<ArtistData> artistList,
                             ArrayList<PlaylistData> playlistList, boolean wipe) {
        
        db.beginTransaction();
        try {
            if(wipe) {
                wipe();
            }
            for(MediaData data : mediaList) {
                insertMediaStatement.bindString(1, data.mediaKey);
                
                // A null title stores NULL for both the title and its sortname. Otherwise the
                // sortname comes from the lowercased title.
                if (data.mediaTitle == null) {
                    insertMediaStatement.bindNull(2);
                    insertMediaStatement.bindNull(3);
                } else {
                    insertMediaStatement.bindString(2, data.mediaTitle);
                    insertMediaStatement.bindString(3, TextUtil.getSortname(data.mediaTitle.toLowerCase()));
                }

                if (data.artistKey == null) {
                    insertMediaStatement.bindNull(4);
                } else {
                    insertMediaStatement.bindString(4, data.artistKey);
                }
                insertMediaStatement.execute();
            }

            ArrayList<String> playlistKeys = new ArrayList<String>(playlistList.size());
            for(PlaylistData data : playlistList) {
                insertPlaylistStatement.bindString(1, data.playlistKey);
                insertPlaylistStatement.bindString(2, data.playlistName);
                insertPlaylistStatement.bindString(3, TextUtil.getSortname(data.playlistName.toLowerCase()));
                insertPlaylistStatement.bindLong(4, data.playlistType);
                // The stored track count starts as the number of entries in trackIndexTable. When
                // wipe is false, it is recomputed from playlist_tracks below.
                insertPlaylistStatement.bindLong(5, data.trackIndexTable.size());
                insertPlaylistStatement.execute();
                // Each entry maps a track key to its position, and the position is stored as
                // track_number, which later queries sort by.
                for(Map.Entry<String, Long> index : data.trackIndexTable.entrySet()) {
                    String trackKey = index.getKey();
                    long trackIndex = index.getValue();
                    insertPlaylistTrackStatement.bindString(1, data.playlistKey);
                    insertPlaylistTrackStatement.bindString(2, trackKey);
                    insertPlaylistTrackStatement.bindLong(3, trackIndex);
                    insertPlaylistTrackStatement.execute();
                }
                playlistKeys.add(data.playlistKey);
            }
            
            for(ArtistData data : artistList) {
                insertArtistStatement.bindString(1, data.artistKey);
                insertArtistStatement.bindString(2, data.artistName);
                insertArtistStatement.bindString(3, data.artistSortname);
                insertArtistStatement.execute();

                // The artist key is bound once and stays bound, while each pass rebinds only the
                // playlist key.
                insertPlaylistArtistStatement.bindString(1, data.artistKey);
                for(String playlistKey : data.albumSet) {
                    insertPlaylistArtistStatement.bindString(2, playlistKey);
                    insertPlaylistArtistStatement.execute();
                }
            }

            int trackCountSize = playlistKeys.size();
            // Recounts tracks only for the playlists inserted in this call. Their keys are bound
            // into the IN list of the appended HAVING clause, so playlist_trackcount reflects
            // every playlist_tracks row for those keys. After a wipe the counts already match, so
            // the step is skipped.
            if(!wipe && trackCountSize > 0 ) {
                String updateCountsSQL = String.format("%s HAVING playlists.playlist_key IN (%s)",
                        UPDATE_PLAYLIST_TRACKCOUNTS, DBUtil.placeHolderString(trackCountSize));
                db.execSQL(updateCountsSQL, playlistKeys.toArray());
            }
            db.setTransactionSuccessful();
            return true;
        }
        catch (Exception e) {
            Log.e("Gynoid MediaDAO", "insert Media failure", e);
            return false;
        }
        finally {
            db.endTransaction();
        }
        
    }

    /**
     * Deletes media rows whose keys are in the JSON array, in one transaction, using one
     * placeholder per key. With updateLibrary set, it also cascades through playlists and artists.
     * An empty array does nothing and returns true. Returns false only when the transaction fails.
     */
    public boolean deleteMedia(JSONArray json, boolean updateLibrary) {
        boolean ok = true;
        int numMedia = json.length();
        if(numMedia > 0) {
            String sqlPlaceholderString = DBUtil.placeHolderString(numMedia);
            
            // SQLite table names are case-insensitive, so MEDIA here names the media table.
            String deleteMediaKeysSQL = String.format("DELETE FROM MEDIA WHERE media_key IN (%s)", sqlPlaceholderString);

            // Values for the placeholders
            Object[] mediaKeys = new Object[numMedia];
            for (int i = 0; i < numMedia; i++) {
                mediaKeys[i] = json.optString(i);
            }
            
            db.beginTransaction();
            try {
                db.execSQL(deleteMediaKeysSQL, mediaKeys);
                // The order matters: removing track entries can empty playlists, removing
                // playlists leaves dangling links, and removing links can leave artists with no
                // playlists. The final recount then refreshes track counts for the remaining
                // playlists.
                if(updateLibrary) {
                    String deletePlaylistTracksSQL = String.format("DELETE FROM " +
                            "playlist_tracks WHERE track_key IN (%s)", sqlPlaceholderString);
                    db.execSQL(deletePlaylistTracksSQL, mediaKeys);
                    deleteEmptyPlaylistsStatement.execute();
                    deleteEmptyPlaylistArtistsStatement.execute();
                    deleteEmptyArtistsStatement.execute();
                    updatePlaylistTrackCountsStatement.execute();
                }
                db.setTransactionSuccessful();
            }
            catch(Exception e) {
                ok = false;
                Log.e("MediaDAO", "Delete Media exception", e);
            }
            finally {
                db.endTransaction();
            }
        }
        return ok;
    }

    /**
     * Empties all five tables in one transaction. A failure is logged and rolled back, and the
     * caller is not told, since the method returns nothing.
     */
    public void wipe() {
        db.beginTransaction();
        try {
            wipeMediaStatement.execute();
            wipeArtistsStatement.execute();
            wipePlaylistsStatement.execute();
            wipePlaylistTracksStatement.execute();
            wipePlaylistArtistsStatement.execute();
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            Log.e("Gynoid MediaDAO", "wipe", e);
        }
        finally {
            db.endTransaction();
        }
    }

}
