/*
 * Binds playlist track rows from a cursor of MediaDAO track columns into the track layout, showing
 * number, title and artist. One key marks the active track. setActiveKey stores it and asks the
 * list to redraw, and bindView colours that row's number differently. The adapter starts with no
 * cursor, so rows appear only after one is supplied.
 */
package com.dravodex.gynoid;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dravodex.gynoid.db.MediaDAO;

public class PlaylistTrackCursorAdapter extends SimpleCursorAdapter {
    
    public String activeKey = null;
    
    public PlaylistTrackCursorAdapter(Context context) {
        super(context, R.layout.track, null, new String[] { "track_number", "media_title", "artist_name" },
                new int[] { R.id.TrackIndexView, R.id.TrackNameView, R.id.TrackArtistView });
    }
    
    public void setActiveKey(String activeKey) {
        this.activeKey = activeKey;
        notifyDataSetChanged();
    }
    
    public void bindView(View view, Context context, Cursor cursor) {
        
        TextView trackIndexView = (TextView) view.findViewById(R.id.TrackIndexView);
        TextView trackNameView = (TextView) view.findViewById(R.id.TrackNameView);
        TextView trackArtistView = (TextView) view.findViewById(R.id.TrackArtistView);
        
        // Columns are read by the MediaDAO index constants, not by the names passed to the
        // constructor, so the cursor's column order must match them.
        String compareKey = cursor.getString(MediaDAO.COL_TRACKINFO_KEY);
        String trackIndex = String.valueOf(cursor.getInt(MediaDAO.COL_TRACKINFO_INDEX));
        String trackName = cursor.getString(MediaDAO.COL_TRACKINFO_TITLE);
        String artistName = cursor.getString(MediaDAO.COL_TRACKINFO_ARTIST);
        // A number longer than three digits loses its first digit: 1005 becomes "005", parses to 5
        // and is shown as "5". If parsing fails, the original text stays.
        if (trackIndex.length() > 3) {
            try {
                int trackInt = Integer.parseInt(trackIndex.substring(1));
                trackIndex = Integer.toString(trackInt);
            } catch (Exception e) {
                // Couldn't parse, just let it slide.
            }
        }
        trackIndexView.setText(trackIndex);
        trackNameView.setText(trackName);
        trackArtistView.setText(artistName);
        
        // A null activeKey matches no row, so every number gets the inactive colour.
        int color = (compareKey.equals(activeKey) ? context.getResources().getColor(R.color.trackindex_active) :
            context.getResources().getColor(R.color.trackindex_inactive));
        trackIndexView.setTextColor(color);
        
    }
}
