package com.dravodex.gynoid;

import org.robolectric.Robolectric;

/**
 * The phone's contacts as a test registers them: names with e-mail addresses, answering the
 * e-mail contact-method queries.
 */
public class PhoneContacts extends PhoneProvider {

    public static PhoneContacts register() {
        return Robolectric.setupContentProvider(PhoneContacts.class, "contacts");
    }

    @Override
    public boolean onCreate() {
        super.onCreate();
        db.execSQL("CREATE TABLE email(_id INTEGER PRIMARY KEY, name TEXT, data TEXT)");
        return true;
    }

    public void add(String name, String email) {
        db.execSQL("INSERT INTO email(name, data) VALUES(?, ?)", new Object[] {name, email});
    }
}
