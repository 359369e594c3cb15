package com.dravodex.gynoid;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * The phone's contacts as a test registers them: names with e-mail addresses, answering the
 * e-mail contact-method queries.
 */
public class PhoneContacts extends ContentProvider {
    private SQLiteDatabase db;

    public static PhoneContacts register() {
        return Robolectric.setupContentProvider(PhoneContacts.class, "contacts");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE email(_id INTEGER PRIMARY KEY, name TEXT, data TEXT)");
        return true;
    }

    public void add(String name, String email) {
        db.execSQL("INSERT INTO email(name, data) VALUES(?, ?)", new Object[] {name, email});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("email", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
