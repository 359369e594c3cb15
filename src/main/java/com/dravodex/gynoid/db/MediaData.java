/*
 * Holds one track's row id, key, title, duration and artist key, built either from database values
 * with duration set to 0 or from the JSON fields "k", "t" and "d".
 */
package com.dravodex.gynoid.db;

import android.util.Log;

import org.json.JSONObject;

public class MediaData {
    public long id;
    public String mediaKey;
    public String mediaTitle;
    public long mediaDuration;
    public String artistKey;
    
    public MediaData(long dbid, String key, String title, String artist) {
        id = dbid;
        mediaKey = key;
        mediaTitle = title;
        mediaDuration = 0;
        artistKey = artist;
    }

    public MediaData(JSONObject trackData) {
        // The JSON form leaves artistKey null and id 0; a missing field is only logged, and the
        // fields after it keep their defaults.
        try {
            id = 0;
            mediaKey = trackData.getString("k");
            mediaTitle = trackData.getString("t");
            mediaDuration = trackData.getLong("d");
        } catch (Exception e) {
            Log.e("MediaData", "Constructor blargle", e);
        }
    }
}
