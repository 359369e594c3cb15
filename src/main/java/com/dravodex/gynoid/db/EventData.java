/*
 * Holds one event's database id, event key, time, venue key and list of artist keys, matching the
 * events and event_artists tables.
 */
package com.dravodex.gynoid.db;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class EventData {
    public long id;
    public String eventKey;
    public Date eventTime;
    public String venueKey;
    public ArrayList<String> artistKeys;
    
    
    public EventData(JSONObject eventData) {
    }
}
