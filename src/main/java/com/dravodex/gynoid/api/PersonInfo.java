/*
 * Holds the five string fields of a user JSON object. They are read in order and any failure is
 * only logged, so a missing key leaves that field and every later one null instead of throwing.
 */
package com.dravodex.gynoid.api;

import android.util.Log;

import org.json.JSONObject;

public class PersonInfo {
    public String name;
    public String id;
    public String gender;
    public String url;
    public String pictureURL;

    public PersonInfo(JSONObject jsonPerson) {
        try {
            name = jsonPerson.getString("name");
            id = jsonPerson.getString("id");
            gender = jsonPerson.getString("gender");
            url = jsonPerson.getString("url");
            pictureURL = jsonPerson.getString("pictureUrl");
        } catch(Exception e) {
            Log.e("Gynoid PersonInfo", "Construction failure", e);
        }
    }
}
