/*
 * Stores stations, the search tokens of their names and per-station usage rows in SQLite, and
 * answers the list, search and count queries over them. One shared instance compiles its insert,
 * delete and update statements once and rebinds them on each call. Reads join stations to usages
 * with a left outer join, so a station without a usage row still appears, with null usage columns.
 * StationData(Cursor) reads rows by the COL_ positions, which must match combinedColumns. Each
 * write runs in a transaction that rolls back if any step throws, and the error is only logged.
 */
package com.dravodex.gynoid.db;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.dravodex.gynoid.util.TextUtil;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class StationDAO {
	private static final String INSERT_STATION = "INSERT INTO stations(station_name, station_sortname, station_key) VALUES(?, ?, ?)";
	private static final String INSERT_STATION_TOKEN = "INSERT INTO station_tokens(token, station_key) VALUES(?, ?)";
	private static final String DELETE_STATION_TOKENS = "DELETE FROM station_tokens WHERE station_key=?";
	private static final String INSERT_USAGES = "INSERT INTO usages(thing_key, thing_type, activity, last_use) VALUES(?, ?, ?, ?)";
	private static final String DELETE_USAGES = "DELETE FROM usages WHERE thing_key=?";
	private static final String UPDATE_ALL_USAGE_ACTIVITY = "UPDATE usages SET activity=? WHERE activity=?";
	private static final String SELECT_STATION_COUNT = "SELECT COUNT(*) from stations";
	private static final String WIPE_STATIONS = "DELETE FROM stations";
	private static final String WIPE_USAGES = "DELETE FROM usages";
	private static final String WIPE_STATION_TOKENS = "DELETE FROM station_tokens";
	/**
	 * Keeps only stations that have at least one usage row with a type above TYPE_CACHEDSEARCH
	 * (0), such as favorite, featured or promo.
	 */
	private static final String DELETE_CACHED_STATIONS =
		"DELETE FROM stations WHERE stations.station_key NOT IN (SELECT usages.thing_key FROM usages WHERE usages.thing_type > 0)";
	/**
	 * These two remove tokens and usages that point at deleted stations. They must run after the
	 * station delete so they can see its result.
	 */
	private static final String DELETE_DEAD_TOKENS =
			"DELETE FROM station_tokens WHERE station_tokens.station_key NOT IN (SELECT stations.station_key FROM stations)";
	private static final String DELETE_DEAD_USAGES =
			"DELETE FROM usages WHERE usages.thing_key NOT IN (SELECT stations.station_key FROM stations)";
	
	/**
	 * Filter codes taken by getStationSearchCursor and getStationCount. Any other value applies no
	 * filter, except that an empty search with no filter returns null.
	 */
	public static final int SEARCHFILTER_NONE = 0;
	public static final int SEARCHFILTER_FEATURED = 1;
	public static final int SEARCHFILTER_FAVORITES = 2;
	public static final int SEARCHFILTER_RECENTS = 3;
	
	/**
	 * During long inserts, other threads get a chance at the database after every this many
	 * stations.
	 */
	private static final int YIELD_CHUNKSIZE = 50;
	
	private static final String[] combinedColumns =
		{"stations._id", "stations.station_name", "stations.station_key", "usages.thing_type", "usages.activity", "usages.last_use"};
	private static final String combinedTableName = "stations LEFT OUTER JOIN usages ON stations.station_key = usages.thing_key";
	private static final String[] countColumns =
		{"count(*)"};
	
	/**
	 * Positions within combinedColumns; a change to either side requires the same change to the
	 * other.
	 */
	public static final int COL_STATIONID = 0;
	public static final int COL_STATIONNAME = 1;
	public static final int COL_STATIONKEY = 2;
	public static final int COL_STATIONTYPE = 3;
	public static final int COL_USAGEACTIVITY = 4;
	public static final int COL_LASTUSE = 5;
	
	private SQLiteDatabase db;
	private SQLiteStatement insertStationStatement;
	private SQLiteStatement insertStationTokenStatement;
	private SQLiteStatement deleteStationTokensStatement;
	private SQLiteStatement insertUsagesStatement;
	private SQLiteStatement deleteUsagesStatement;
	private SQLiteStatement updateAllUsageActivityStatement;
	
	private static StationDAO instance = null;
	/**
	 * Splits both station names into stored tokens and search filters into terms, so both break at
	 * the same characters.
	 */
	private static Pattern tokenizerPattern = Pattern.compile("[\\s-:]");
	
	/**
	 * Creates the single instance lazily. The method is synchronized so that two first callers
	 * cannot each build an instance.
	 */
	public static synchronized StationDAO getInstance(Context context) {
		if (instance == null) {
			instance = new StationDAO(context);
		}
		return instance;
	}
	
	public static Pattern getTokenizerPattern() {
		return tokenizerPattern;
	}
	
	private StationDAO(Context context) {
		db = DBOpenHelper.getDB(context);
		insertStationStatement = db.compileStatement(INSERT_STATION);
		insertStationTokenStatement = db.compileStatement(INSERT_STATION_TOKEN);
		deleteStationTokensStatement = db.compileStatement(DELETE_STATION_TOKENS);
		insertUsagesStatement = db.compileStatement(INSERT_USAGES);
		deleteUsagesStatement = db.compileStatement(DELETE_USAGES);
		updateAllUsageActivityStatement = db.compileStatement(UPDATE_ALL_USAGE_ACTIVITY);
	}

	public Cursor getStationCursor() {
		// Lists all stations, with usage columns where present, ordered by display name rather
		// than sortname.
		return db.query(combinedTableName, combinedColumns, null, null, null, null, combinedColumns[1]);
	}
	
	/**
	 * Stacks at most one active station, then favorites, then up to 50 recents into one cursor.
	 * The queries don't exclude each other, so one station can appear in several parts.
	 */
	public Cursor getSpecialStationsCursor() {
		Cursor activeCursor = getActiveCursor();
		Cursor favoritesCursor = getFavoritesCursor();
		Cursor recentsCursor = getRecentsCursor(50);
		Cursor[] cursors = {activeCursor, favoritesCursor, recentsCursor};
		return new MergeCursor(cursors);
	}
	
	public Cursor getActiveCursor() {
		// Returns the single station with the highest activity above zero, or an empty cursor.
		return db.query(combinedTableName, combinedColumns, "usages.activity > 0", null, null, null, "usages.activity DESC", "1");
	}
	
	public Cursor getFeaturedCursor() {
		// Lists featured and promo stations, leaving out keys beginning with Favorite, which
		// getFavoritesCursor lists instead. SQLite's LIKE ignores ASCII case here, while the GLOB
		// used there does not.
		return db.query(combinedTableName, combinedColumns, "usages.thing_type IN (?,?) AND stations.station_key NOT LIKE 'Favorite%'",
				new String[] {String.valueOf(StationData.TYPE_FEATURED), String.valueOf(StationData.TYPE_PROMO)}, null, null, "stations.station_sortname ASC", null);
	}
	
	public Cursor getFavoritesCursor() {
		// Featured rows whose key starts with Favorite come first, then TYPE_FAVORITE rows. Each
		// part is sorted on its own.
		Cursor myFavorites = db.query(combinedTableName, combinedColumns, "usages.thing_type = ? AND stations.station_key GLOB ?", new String[] {String.valueOf(StationData.TYPE_FEATURED), "Favorite*"}, null, null, "stations.station_sortname ASC", null);
		Cursor otherFavorites = db.query(combinedTableName, combinedColumns, "usages.thing_type = ?", new String[] {String.valueOf(StationData.TYPE_FAVORITE)}, null, null, "stations.station_sortname ASC", null);
		Cursor[] cursors = {myFavorites, otherFavorites};
		return new MergeCursor(cursors);
	}
	
	public long getFavoritesCount() {
		// Counts the same two groups that getFavoritesCursor merges. COUNT(*) always yields
		// exactly one row, so the result of moveToFirst is not checked.
		Cursor favoriteCursor = db.query(combinedTableName, countColumns, "usages.thing_type = ? OR (usages.thing_type = ? AND stations.station_key GLOB ?)",
				new String[] {String.valueOf(StationData.TYPE_FAVORITE), String.valueOf(StationData.TYPE_FEATURED), "Favorite*"}, null, null, null);
		favoriteCursor.moveToFirst();
		long result = favoriteCursor.getLong(0);
		favoriteCursor.close();
		return result;
	}
	
	public Cursor getRecentsCursor(int length) {
		// Orders the most recently used first; length becomes the SQL LIMIT.
		return db.query(combinedTableName, combinedColumns, "usages.last_use > 0", null, null, null, "usages.last_use DESC", String.valueOf(length));
	}
	
	public StationData getStationWithKey(String key) {
		StationData result = null;
		// Returns null when no row matches. If one key has several usage rows, only the first
		// joined row is read.
		Cursor c = db.query(combinedTableName, combinedColumns, "stations.station_key = ?", new String[] {key}, null, null, null);
		if (c.moveToFirst()) {
			result = new StationData(c);
		}
		c.close();
		return result;
	}
	
	public Cursor getStationsWithKeys(String[] keys) {
		// Builds one placeholder per key, e.g. three keys give stations.station_key IN (?,?,?),
		// and binds the keys to them.
		StringBuffer whereBuffer = new StringBuffer("stations.station_key IN (");
		for (int i = 0; i < keys.length; ++i) {
			if (i > 0) {
				whereBuffer.append(",?");
			} else {
				whereBuffer.append("?");
			}
		}
		whereBuffer.append(")");
		return db.query(combinedTableName, combinedColumns, whereBuffer.toString(), keys, null, null, "stations.station_sortname ASC", null);
	}
	
	public Cursor getStationSearchCursor(int limitfilter, String filter) {
		// A blank filter returns the plain list for the chosen filter code, or null for
		// SEARCHFILTER_NONE or an unknown code.
		filter = filter.trim();
		if (filter.length() == 0) {
			if (limitfilter == SEARCHFILTER_FEATURED) {
				return getFeaturedCursor();
			} else if (limitfilter == SEARCHFILTER_FAVORITES) {
				return getFavoritesCursor();
			} else if (limitfilter == SEARCHFILTER_RECENTS) {
				return getRecentsCursor(100);
			} else {
				return null;
			}
		}
		// Each term becomes a lowercased prefix GLOB, e.g. "Beat Hits" gives beat* and hits*, and
		// a station must have a token matching every term. Because GLOB is case-sensitive, terms
		// are lowercased to match the lowercased stored tokens.
		String[] terms = tokenizerPattern.split(filter);
		int termcount = terms.length;
		StringBuilder query = new StringBuilder();
		for (int i = 0; i < termcount; ++i) {
			terms[i] = terms[i].toLowerCase() + "*";
			query.append("stations.station_key IN (SELECT station_key from station_tokens WHERE token GLOB ?)");
			if (i < termcount - 1) {
				query.append(" AND ");
			}
		}
		// Separators alone give no term; "1" then matches every station before the filter's AND.
		if (termcount == 0) {
			query.append("1");
		}
		String orderBy = "stations.station_sortname ASC";
		String limit = null;
		// The filter constants are appended as literals, while the terms stay bound parameters.
		// Type filters drop stations with no usage row, because their thing_type is null.
		switch (limitfilter) {
			case SEARCHFILTER_FEATURED:
				query.append(" AND usages.thing_type = ");
				query.append(StationData.TYPE_FEATURED);
				break;
			case SEARCHFILTER_FAVORITES:
				query.append(" AND usages.thing_type = ");
				query.append(StationData.TYPE_FAVORITE);
				break;
			case SEARCHFILTER_RECENTS:
				query.append(" AND usages.last_use > 0");
				orderBy = "usages.last_use DESC";
				// Recents are re-sorted by last use and capped at 100, like the empty-filter
				// recents list.
				limit = "100";
				break;
		}
		
		return db.query(combinedTableName, combinedColumns, query.toString(), terms, null, null, orderBy, limit);
	}
	
	public long getCachedStationCount() {
		// Counts rows of the stations table alone, whatever their usage.
		Cursor result = db.rawQuery(SELECT_STATION_COUNT, null);
		result.moveToFirst();
		long count = result.getLong(0);
		result.close();
		return count;
	}
	
	public long getStationCount(int limitfilter) {
		String selection = null;
		switch (limitfilter) {
			case SEARCHFILTER_FEATURED:
				selection = "usages.thing_type = " + StationData.TYPE_FEATURED;
				break;
			case SEARCHFILTER_FAVORITES:
				selection = "usages.thing_type = " + StationData.TYPE_FAVORITE;
				break;
			case SEARCHFILTER_RECENTS:
				selection = "usages.last_use > 0";
				break;
		}
		// With no filter this counts joined rows. That equals the station count only when no
		// station has more than one usage row.
		Cursor result = db.query(combinedTableName, new String[] {"COUNT(*)"}, selection, null, null, null, null);
		result.moveToFirst();
		long count = result.getLong(0);
		result.close();
		return count;
	}
	
	public void setStationUsages(StationData data) {
		db.beginTransaction();
		try {
			// When this station becomes active, every row holding the same activity value is first
			// set inactive, e.g. setting activity 1 clears any other station at 1. The station's
			// own usage row is then replaced by a delete followed by an insert.
			if (data.usageActivity > StationData.ACT_INACTIVE) {
				updateAllUsageActivityStatement.bindLong(1, StationData.ACT_INACTIVE);
				updateAllUsageActivityStatement.bindLong(2, data.usageActivity);
				updateAllUsageActivityStatement.execute();
			}
			deleteUsagesStatement.bindString(1, data.stationKey);
			deleteUsagesStatement.execute();
		
			insertUsagesStatement.bindString(1, data.stationKey);
			insertUsagesStatement.bindLong(2, data.stationType);
			insertUsagesStatement.bindLong(3, data.usageActivity);
			insertUsagesStatement.bindLong(4, data.lastUse);
			insertUsagesStatement.execute();
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("Gynoid StationDAO", "Station Use Update", e);
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Moves every usage row from one activity value to another in one statement, e.g. (1, 0) marks
	 * all active stations inactive.
	 */
	public void resetActivity(int fromValue, int toValue) {
		db.beginTransaction();
		try {
			updateAllUsageActivityStatement.bindLong(1, toValue);
			updateAllUsageActivityStatement.bindLong(2, fromValue);
			updateAllUsageActivityStatement.execute();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("gynoid StationDAO", "Reset Activity error", e);
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Inserts each station, a usage row of stationType and its name tokens. With replaceExisting,
	 * old usage rows of stationType whose key is not in items are then demoted to
	 * TYPE_CACHEDSEARCH, which lets deleteCachedSearches remove them.
	 */
	public void insertSpecialStations(ArrayList<StationData> items, long stationType, boolean replaceExisting) {
		int numstations = items.size();
		StringBuilder replaceUpdateBuilder = new StringBuilder("UPDATE usages SET thing_type = ? WHERE thing_type = ? AND thing_key NOT IN (");
		int stationsaved = 0;
		// Slot 0 holds the new type, slot 1 the type being replaced, and the keys fill slots 2
		// onward.
		String[] replaceargs = new String[numstations + 2];
		replaceargs[0] = String.valueOf(StationData.TYPE_CACHEDSEARCH);
		replaceargs[1] = String.valueOf(stationType);
		db.beginTransaction();
		try {
			for (int i = 0; i < numstations; ++i) {
				StationData data = items.get(i);
				String name = data.stationName;
				String namelc = name.toLowerCase();
				String key = data.stationKey;
				String sortname = data.stationSortname != null ? data.stationSortname : TextUtil.getSortname(namelc);
				
				if (replaceExisting) {
					replaceUpdateBuilder.append("?");
					++stationsaved;
					// stationsaved has just been incremented, so the first key lands in slot 2.
					// The list is closed after the last item, e.g. two items give NOT IN (?,?).
					replaceargs[stationsaved + 1] = key;
					if (stationsaved < numstations) {
						replaceUpdateBuilder.append(",");
					} else {
						replaceUpdateBuilder.append(")");
					}
				}
	
				insertStationStatement.bindString(1, name);
				insertStationStatement.bindString(2, sortname);
				insertStationStatement.bindString(3, key);
				insertStationStatement.execute();
				
				insertUsagesStatement.bindString(1, key);
				insertUsagesStatement.bindLong(2, stationType);
				insertUsagesStatement.bindLong(3, data.usageActivity);
				insertUsagesStatement.bindLong(4, data.lastUse);
				insertUsagesStatement.execute();
	
				// Deletes the old tokens before re-tokenizing the name, so a re-imported station
				// keeps no stale tokens.
				deleteStationTokensStatement.bindString(1, key);
				deleteStationTokensStatement.execute();
	
				String[] tokens = tokenizerPattern.split(namelc);
				for (String token : tokens) {
					insertStationTokenStatement.bindString(1, token);
					insertStationTokenStatement.bindString(2, key);
					insertStationTokenStatement.execute();
				}
				// Skips i = 0 and yields after every 50 stations. yieldIfContended may end and
				// reopen the transaction when another thread waits, so a later failure rolls back
				// only the work after the last yield.
				if (i > 0 && i % YIELD_CHUNKSIZE == 0) {
					db.yieldIfContended();
				}
			}
			// With an empty list the parenthesis is never closed, so the update runs only when at
			// least one key was added.
			if (stationsaved > 0) {
				db.execSQL(replaceUpdateBuilder.toString(), replaceargs);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("Gynoid StationDAO", "insert special stations", e);
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Follows the same insert path without the replace step. Usage rows are written only when
	 * includeUsageInfo is set, and they keep each station's own type.
	 */
	public void insertStations(ArrayList<StationData> items, boolean includeUsageInfo) {
		int numstations = items.size();
		db.beginTransaction();
		try {
			for (int i = 0; i < numstations; ++i) {
				StationData data = items.get(i);
				String name = data.stationName;
				String namelc = name.toLowerCase();
				String key = data.stationKey;
				String sortname = data.stationSortname != null ? data.stationSortname : TextUtil.getSortname(namelc);
				
				insertStationStatement.bindString(1, name);
				insertStationStatement.bindString(2, sortname);
				insertStationStatement.bindString(3, key);
				insertStationStatement.execute();
				
				if (includeUsageInfo) {
					insertUsagesStatement.bindString(1, key);
					insertUsagesStatement.bindLong(2, data.stationType);
					insertUsagesStatement.bindLong(3, data.usageActivity);
					insertUsagesStatement.bindLong(4, data.lastUse);
					insertUsagesStatement.execute();
				}
				
				deleteStationTokensStatement.bindString(1, key);
				deleteStationTokensStatement.execute();
				
				String[] tokens = tokenizerPattern.split(namelc);
				for (String token : tokens) {
					insertStationTokenStatement.bindString(1, token);
					insertStationTokenStatement.bindString(2, key);
					insertStationTokenStatement.execute();
				}
				if (i > 0 && i % YIELD_CHUNKSIZE == 0) {
					db.yieldIfContended();
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("Gynoid StationDAO", "insertion exception", e);
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Wraps one station in a list so it goes through the same transaction and tokenizing as a
	 * batch.
	 */
	public void insertStation(StationData data, boolean insertUsageData) {
		ArrayList<StationData> data_as_array = new ArrayList<StationData>(1);
		data_as_array.add(data);
		insertStations(data_as_array, insertUsageData);
	}
	
	/**
	 * Clears all three tables together; a failure rolls back all of them.
	 */
	public void wipe() {
		db.beginTransaction();
		try {
			db.execSQL(WIPE_STATIONS);
			db.execSQL(WIPE_STATION_TOKENS);
			db.execSQL(WIPE_USAGES);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("Gynoid StationDAO", "wipe", e);
		} finally {
			db.endTransaction();
		}
	}
	/**
	 * Drops stations that are only cached search results, then the tokens and usages left without
	 * a station.
	 */
	public void deleteCachedSearches() {
		db.beginTransaction();
		try {
			db.execSQL(DELETE_CACHED_STATIONS);
			db.execSQL(DELETE_DEAD_TOKENS);
			db.execSQL(DELETE_DEAD_USAGES);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("Gynoid StationDAO", "delete cached searches", e);
		} finally {
			db.endTransaction();
		}
	}
}
