package com.dravodex.gynoid;

import org.robolectric.Robolectric;

/**
 * The phone's media store as a test registers it: artists, albums and songs.
 */
public class PhoneMediaStore extends PhoneProvider {

    public static PhoneMediaStore register() {
        return Robolectric.setupContentProvider(PhoneMediaStore.class, "media");
    }

    @Override
    public boolean onCreate() {
        super.onCreate();
        db.execSQL("CREATE TABLE artists(_id INTEGER PRIMARY KEY, artist_key TEXT, artist TEXT, number_of_tracks INTEGER, number_of_albums INTEGER)");
        db.execSQL("CREATE TABLE albums(_id INTEGER PRIMARY KEY, album_key TEXT, album TEXT, artist_key TEXT, numsongs INTEGER, album_art TEXT)");
        db.execSQL("CREATE TABLE media(_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, track INTEGER, artist TEXT, album_key TEXT)");
        return true;
    }

    /** One local album of one artist, with its songs as {path, title} pairs. */
    public void addAlbum(String artist, String album, String art, String[][] songs) {
        String artistKey = "local-" + artist;
        String albumKey = "local-" + album;
        db.execSQL("INSERT INTO artists(artist_key, artist, number_of_tracks, number_of_albums) VALUES(?, ?, ?, 1)",
                new Object[] {artistKey, artist, songs.length});
        db.execSQL("INSERT INTO albums(album_key, album, artist_key, numsongs, album_art) VALUES(?, ?, ?, ?, ?)",
                new Object[] {albumKey, album, artistKey, songs.length, art});
        for (int i = 0; i < songs.length; i++) {
            db.execSQL("INSERT INTO media(_data, title, track, artist, album_key) VALUES(?, ?, ?, ?, ?)",
                    new Object[] {songs[i][0], songs[i][1], i + 1, artist, albumKey});
        }
    }
}
