/*
 * Supplies email suggestions from the contacts provider for a dropdown. Each row shows the contact
 * name with the address in angle brackets, and picking a row yields only the address.
 * runQueryOnBackgroundThread matches the typed text against the start of a name, the start of a
 * later word in the name, or the start of the address.
 */
package com.dravodex.gynoid;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.People;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class ContactEmailAdapter extends SimpleCursorAdapter
{   
    private ContentResolver contentResolver;

    /**
     * Columns fetched by every filter query; bindView and convertToString find name and data among
     * them by column name.
     */
    private static String[] contactColumns = new String[] {
        ContactMethods._ID,
        People.NAME,
        ContactMethods.DATA
    };
    
    public ContactEmailAdapter(Context context, Cursor cursor) {
        super(context,
                android.R.layout.simple_dropdown_item_1line,
                cursor, 
                new String[] { People.NAME }, 
                new int[] { android.R.id.text1 });

        contentResolver = context.getContentResolver();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView textView;
        // Binding is skipped if the row layout has no text1 view.
        View v = view.findViewById(android.R.id.text1);
        if(v != null)
        {
            textView = (TextView)v;
            textView.setText(getDisplayedText(cursor));
        }
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // This string replaces the typed text when a suggestion is picked, so it is the bare
        // address.
        int dataIndex = cursor.getColumnIndex(ContactMethods.DATA);
        return cursor.getString(dataIndex);
    }
    
    private String getDisplayedText(Cursor cursor) {
        int nameIndex = cursor.getColumnIndex(People.NAME);
        int dataIndex = cursor.getColumnIndex(ContactMethods.DATA);
        
        final String name = cursor.getString(nameIndex);
        final String email = cursor.getString(dataIndex);
        
        String displayText = email;
        
        if(name != null)
        {
            StringBuilder sb = new StringBuilder(name);
            sb.append(" <");
            sb.append(email);
            sb.append(">");
            displayText = sb.toString();
        }
        
        return displayText;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

        String where = null;
        String[] selectionArgs = null;
        
        if (constraint != null && constraint.length() > 0) {
            // Lower-casing plus a trailing "*" makes GLOB a case-insensitive prefix match on the
            // LOWER() values; the "* " form matches a later word, so "sm" finds "Jo Smith".
            String prefix = constraint.toString().toLowerCase() + "*";
            
            StringBuilder whereBuilder = new StringBuilder();
            whereBuilder.append("LOWER(");
            whereBuilder.append(People.NAME);
            whereBuilder.append(") GLOB ? OR LOWER(");
            whereBuilder.append(People.NAME);
            whereBuilder.append(") GLOB ? OR LOWER(");
            whereBuilder.append(ContactMethods.DATA);
            whereBuilder.append(") GLOB ?");
                       
            where = whereBuilder.toString();
            selectionArgs = new String[] { prefix, "* " + prefix, prefix};
        }

        // With no constraint, where and selectionArgs stay null, so every email row is returned,
        // sorted by name.
        return contentResolver.query(
                ContactMethods.CONTENT_EMAIL_URI,
                contactColumns,
                where,
                selectionArgs,
                People.NAME + " ASC");
    }
}
