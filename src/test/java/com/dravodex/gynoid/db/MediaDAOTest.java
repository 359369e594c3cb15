/*
 * Checks MediaDAO.insertMedia against diff files written to disk. A first diff adds one artist
 * with one two-song album. Each later diff names one song key to delete and carries no artist
 * lines, so the album's track count drops and the album and artist go once no songs remain. The
 * cookie array returns each diff's first line.
 */
package com.dravodex.gynoid.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

import com.dravodex.gynoid.PhoneMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaDAOTest {

    /**
     * insertMedia takes a File, so each diff's text goes into its own temporary file before the
     * call.
     */
    private File diff(String text) throws Exception {
        File f = File.createTempFile("diff", ".txt");
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    @Test
    public void libraryDiffIsStoredAndLaterDiffDeletesMedia() throws Exception {
        // The media store is registered before the DAO is first fetched, in the same order
        // TestHost.startServer uses.
        PhoneMediaStore.register();
        MediaDAO dao = MediaDAO.getInstance(RuntimeEnvironment.getApplication());
        int[] counts = new int[3];
        String[] cookie = new String[1];
        // Artist R1 has one album, L1, whose "s" pairs each song key with its track number, and an
        // "m" list giving each song's key, title and duration.
        String artist = "{\"k\":\"R1\",\"t\":\"The Band\",\"a\":[{\"k\":\"L1\",\"t\":\"First\",\"tp\":\"Album\",\"i\":null,"
                + "\"s\":[[\"M1\",1],[\"M2\",2]]}],\"m\":[{\"k\":\"M1\",\"t\":\"One\",\"d\":100},{\"k\":\"M2\",\"t\":\"Two\",\"d\":90}]}";
        // The diff's lines are the cookie v1, a 0, an empty key array, a 3, an artist-line count
        // of 1, then the artist line itself.
        assertTrue(dao.insertMedia(diff("v1\n0\n[]\n3\n1\n" + artist + "\n"), counts, cookie));
        assertEquals("v1", cookie[0]);
        // The DAO fills the three counts in place, and here they must come back as 1, 1 and 3.
        assertArrayEquals(new int[] {1, 1, 3}, counts);
        assertArrayEquals(new String[] {"M1", "M2"}, dao.getTrackKeysForPlaylistKey("L1"));
        assertEquals("First", dao.getPlaylistName("L1", false));

        Cursor artists = dao.getArtistInfoCursor();
        assertTrue(artists.moveToFirst());
        assertEquals("The Band", artists.getString(MediaDAO.COL_ARTISTINFO_NAME));
        assertEquals(2, artists.getInt(MediaDAO.COL_ARTISTINFO_TRACKCOUNT));
        artists.close();

        // A later diff deletes one song: the album keeps the other and its count follows.
        assertTrue(dao.insertMedia(diff("v2\n0\n[\"M2\"]\n0\n0\n"), counts, cookie));
        assertArrayEquals(new String[] {"M1"}, dao.getTrackKeysForPlaylistKey("L1"));
        Cursor playlists = dao.getPlaylistInfoCursorForArtist("R1", null);
        assertTrue(playlists.moveToFirst());
        assertEquals(1, playlists.getInt(MediaDAO.COL_PLAYLISTINFO_TRACKCOUNT));
        playlists.close();

        // Deleting the last song removes the album and the artist.
        assertTrue(dao.insertMedia(diff("v3\n0\n[\"M1\"]\n0\n0\n"), counts, cookie));
        artists = dao.getArtistInfoCursor();
        assertEquals(0, artists.getCount());
        artists.close();
    }
}
