/*
 * Holds one playlist: its key, display name, derived sortname, type, optional icon URL and a table
 * mapping each track key to its index. It is built either from given values or by parsing a JSON
 * object, whose type string is mapped to the normal or album constant. The artist key starts out
 * null in both constructors.
 */
package com.dravodex.gynoid.db;

import android.util.Log;

import com.dravodex.gynoid.util.TextUtil;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistData {
	public static int TYPE_NORMAL = 0;
	public static int TYPE_ALBUM = 1;
	
	public String playlistKey;
	public String artistKey; // this can be null
	public String playlistName;
	public String playlistSortname;
	public int playlistType;
	public String iconURL; // this can be null

	public Hashtable<String, Long> trackIndexTable;

	public PlaylistData(String key, String name, int type, Hashtable<String, Long> sindex) {
		playlistKey = key;
		artistKey = null;
		playlistName = name;
		playlistSortname = TextUtil.getSortname(name);
		playlistType = type;
		iconURL = null;
		trackIndexTable = sindex;
	}

	/**
	 * Expects keys k, t, tp, an optional i, and s as an array of [trackKey, index] pairs; e.g. s =
	 * [["a",3],["b",7]] gives the table {a=3, b=7}. A repeated track key keeps its last index. Any
	 * parse error is only logged, so the object keeps whatever fields were set before the failure.
	 */
	public PlaylistData(JSONObject jsonPlayList) {
		try {
			playlistKey = jsonPlayList.getString("k");
			artistKey = null;
			playlistName = jsonPlayList.getString("t");
			// Unlike the other constructor, this one lowercases the name before deriving the
			// sortname.
			playlistSortname = TextUtil.getSortname(playlistName.toLowerCase());
			playlistType = PlaylistTypeForString(jsonPlayList.getString("tp"));
			iconURL = jsonPlayList.isNull("i") ? null : jsonPlayList.getString("i");
			JSONArray jsonSongs = jsonPlayList.getJSONArray("s");
			int songCount = jsonSongs.length();
			trackIndexTable = new Hashtable<String, Long>(songCount);
			for (int j = 0; j < songCount; ++j) {
				JSONArray jsonSongItem = jsonSongs.getJSONArray(j);
				String songKey = jsonSongItem.getString(0);
				long songIndex = jsonSongItem.getLong(1);
				trackIndexTable.put(songKey, songIndex);
			}
		} catch (Exception e) {
			Log.e("PlaylistData", "Constructor blargle", e);
		}
	}
	
	/**
	 * Both Album and Fake map to album; any other string, including other casings of these, maps
	 * to normal.
	 */
	private static int PlaylistTypeForString(String ptString) {
		if (ptString.equals("Album") || ptString.equals("Fake")) {
			return TYPE_ALBUM;
		}
		return TYPE_NORMAL;
	}
}
