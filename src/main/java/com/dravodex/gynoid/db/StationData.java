/*
 * Holds one station and its usage: type, activity and time of last use. It is either read from
 * StationDAO's joined cursor or built for insertion. StationDAO keeps stations of any type above
 * TYPE_CACHEDSEARCH when it deletes cached searches.
 */
package com.dravodex.gynoid.db;

import android.database.Cursor;

import com.dravodex.gynoid.util.TextUtil;

public class StationData {
	public static final int TYPE_CACHEDSEARCH = 0;
	public static final int TYPE_FAVORITE = 5000;
	public static final int TYPE_FEATURED = 6000;
	public static final int TYPE_PROMO = 7000;
	
	public static final int ACT_INACTIVE = 0;
	public static final int ACT_ACTIVE = 1;
	
	public long id;
	public String stationName;
	public String stationKey;
	public int stationType;
	public int usageActivity;
	public long lastUse;
	public String stationSortname; // only used on inserts when we import a canonical sortname
	
	public StationData(long id, String stationName, String stationSortname, String stationKey, int stationType, int usageActivity, long lastUse) {
		this.id = id;
		this.stationName = stationName;
		this.stationSortname = stationSortname;
		this.stationKey = stationKey;
		this.stationType = stationType;
		this.usageActivity = usageActivity;
		this.lastUse = lastUse;
	}
	
	/**
	 * Reads by StationDAO's COL_ positions. A station with no usage row gets a null type and
	 * activity from the left join, which become TYPE_CACHEDSEARCH and ACT_INACTIVE; the sortname
	 * stays null.
	 */
	public StationData(Cursor c) {
	 id = c.getLong(StationDAO.COL_STATIONID);
	 stationName = c.getString(StationDAO.COL_STATIONNAME);
	 stationKey = c.getString(StationDAO.COL_STATIONKEY);
	 stationType = c.isNull(StationDAO.COL_STATIONTYPE) ? StationData.TYPE_CACHEDSEARCH : c.getInt(StationDAO.COL_STATIONTYPE);
	 usageActivity = c.isNull(StationDAO.COL_USAGEACTIVITY) ? StationData.ACT_INACTIVE : c.getInt(StationDAO.COL_USAGEACTIVITY);
	 lastUse = c.getLong(StationDAO.COL_LASTUSE);
	}
	
	/**
	 * Changes only the in-memory name; nothing is written back to the database.
	 */
	public void cleanupName() {
		stationName = TextUtil.toTitleCase(stationName);
	}
}
