/*
 * Holds one artist's key, display name, lowercased sort name and set of album keys, filled either
 * from given values or from a JSON object whose "k" and "t" fields supply the key and name.
 */
package com.dravodex.gynoid.db;

import android.util.Log;

import com.dravodex.gynoid.util.TextUtil;

import java.util.HashSet;

import org.json.JSONObject;

public class ArtistData {
    public String artistKey;
    public String artistName;
    public String artistSortname;
    public HashSet<String> albumSet;

    public ArtistData(String key, String name, String sortname, HashSet<String> albums) {
        artistKey = key;
        artistName = name;
        artistSortname = sortname;
        albumSet = albums;
    }
    
    public ArtistData(JSONObject artistJSON) {
        // The JSON form always starts albumSet empty; if "k" or "t" is missing, the exception is
        // only logged and the fields after it stay null.
        try {
            artistKey = artistJSON.getString("k");
            artistName = artistJSON.getString("t");
            artistSortname = TextUtil.getSortname(artistName.toLowerCase());
            albumSet = new HashSet<String>();
        } catch (Exception e) {
            Log.e("ArtistData", "Constructor blargle", e);
        }
    }
}
