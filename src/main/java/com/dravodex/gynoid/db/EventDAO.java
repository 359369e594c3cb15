/*
 * Writes a JSON batch of events, their artists and their venues into the events, event_artists and
 * venues tables in one transaction. A shared instance holds three statements compiled once against
 * the DBOpenHelper connection and rebound for each row. insertEvents expects an "events" array of
 * objects with "id", "date", "venue" and "artists", and a "venues" object keyed by venue key.
 */
package com.dravodex.gynoid.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventDAO {
    private final static String INSERT_EVENT =
            "INSERT INTO events(event_key, event_time, venue_key) VALUES(?, ?, ?)";
    private final static String INSERT_EVENT_ARTIST =
            "INSERT INTO event_artists(event_key, artist_key) VALUES(?, ?)";
    private final static String INSERT_VENUE =
            "INSERT INTO venues(venue_key, venue_name, venue_city, venue_state, venue_zip, venue_latitude, venue_longitude) VALUES(?, ?, ?, ?, ?, ?, ?)";
    
    
    private static EventDAO instance = null;
    
    private SQLiteDatabase db;
    private SQLiteStatement insertEventStatement;
    private SQLiteStatement insertEventArtistStatement;
    private SQLiteStatement insertVenueStatement;
    
    
    /**
     * Lazily creates the shared instance; synchronized so concurrent first calls compile the
     * statements only once.
     */
    public static synchronized EventDAO getInstance(Context context) {
        if (instance == null) {
            instance = new EventDAO(context);
        }
        return instance;
    }
    
    
    public EventDAO(Context context) {
        db = DBOpenHelper.getDB(context);

        insertEventStatement = db.compileStatement(INSERT_EVENT);
        insertEventArtistStatement = db.compileStatement(INSERT_EVENT_ARTIST);
        insertVenueStatement = db.compileStatement(INSERT_VENUE);
    }
    
    
    /**
     * Any exception, such as a venue lacking "zip", is logged and leaves the transaction unmarked,
     * so endTransaction rolls back every row from this call and the caller is not told.
     */
    public void insertEvents(JSONObject eventResult) {
        db.beginTransaction();
        try {
            JSONArray events = eventResult.getJSONArray("events");
            JSONObject venues = eventResult.getJSONObject("venues");
            
            // Add the events
            int len = events.length();
            for (int i = 0; i < len; i++) {
                JSONObject eventData = events.getJSONObject(i);
                String eventKey = eventData.getString("id");
                String eventTime = eventData.getString("date");
                String venueKey = eventData.getString("venue");

                insertEventStatement.bindString(1, eventKey);
                insertEventStatement.bindString(2, eventTime);
                insertEventStatement.bindString(3, venueKey);
                // A repeated event id replaces the events row, but that event's earlier
                // event_artists rows stay and the new pairs are added beside them.
                insertEventStatement.execute();
                
                // The event key is bound once per event; bound values persist across execute()
                // until rebound, so the loop rebinds only slot 2. An empty artists array adds no
                // event_artists rows.
                insertEventArtistStatement.bindString(1, eventKey);
                JSONArray artistKeys = eventData.getJSONArray("artists");
                int artistLen = artistKeys.length();
                for (int j = 0; j < artistLen; j++) {
                    String artistKey = artistKeys.getString(j);
                    insertEventArtistStatement.bindString(2, artistKey);
                    insertEventArtistStatement.execute();
                }
            }
            
            // Add the venues
            Iterator<?> venueKeys = venues.keys();
            // Venues are stored whether or not any event in the batch names them, and a known
            // venue key replaces its row.
            while (venueKeys.hasNext()) {
                String venueKey = (String) venueKeys.next();
                JSONObject venueData = venues.getJSONObject(venueKey);
                String venueName = venueData.getString("name");
                String venueCity = venueData.getString("city");
                String venueState = venueData.getString("state");
                String venueZip = venueData.getString("zip");
                // getDouble also parses numeric strings, so "lat": "40.7" yields 40.7.
                double venueLatitude = venueData.getDouble("lat");
                double venueLongitude = venueData.getDouble("lng");
                
                insertVenueStatement.bindString(1, venueKey);
                insertVenueStatement.bindString(2, venueName);
                insertVenueStatement.bindString(3, venueCity);
                insertVenueStatement.bindString(4, venueState);
                insertVenueStatement.bindString(5, venueZip);
                insertVenueStatement.bindDouble(6, venueLatitude);
                insertVenueStatement.bindDouble(7, venueLongitude);
                insertVenueStatement.execute();
            }
            
            
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("Gynoid EventDAO", "Insert Event Exception", e);
        } finally {
            db.endTransaction();
        }
    }
}
