/*
 * Drives the search tab activity under Robolectric against the server that each test starts,
 * checking library sync, station lists and filters, search, favouriting from the context menu,
 * media-search forwarding and the sync that follows a long pause. Most tests first call synced(),
 * which logs in through TestHost and waits until the server log shows the expected sync calls and
 * the Featured and Favorites lists have filled. Server requests are observed through server.log,
 * whose lines start with the method name and a space. Between steps, station data is changed
 * directly through StationDAO, and a tab switch or a text change then makes the lists show the new
 * data.
 */
package com.dravodex.gynoid;

import static com.dravodex.gynoid.TestHost.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravodex.gynoid.api.API;
import com.dravodex.gynoid.db.StationDAO;
import com.dravodex.gynoid.db.StationData;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class TabsTest extends ServerTest {
    /**
     * Set by synced() or by the resume test, and read by the helpers below, so those helpers only
     * work once it is set.
     */
    private SearchTabActivity tabs;

    /**
     * The trailing space in the prefix keeps a method from also counting a longer method name that
     * merely starts with it.
     */
    private long calls(String method) {
        return server.log.stream().filter(l -> l.startsWith(method + " ")).count();
    }

    /**
     * Casts without a check, so the id must name a ListView in the layout of the current tabs
     * activity.
     */
    private ListView list(int id) {
        return (ListView) tabs.findViewById(id);
    }

    /**
     * The conditions use exact counts, so an extra sync request keeps the wait from finishing
     * rather than passing silently. The expected sync is two library diffs and one request each
     * for station options, media and top artists, then 4 Featured rows and 3 Favorites rows.
     */
    private void synced() throws Exception {
        tabs = login();
        waitFor("the sync", () -> calls("getLibraryDiff") == 2 && calls("getStationOptions") == 1
                && calls("mediaGetByUser") == 1 && calls("getTopArtists") == 1);
        waitFor("the tabs to fill", () -> list(R.id.FeaturedListView).getCount() == 4
                && list(R.id.FavoritesListView).getCount() == 3);
    }

    @Test
    public void syncFillsFeaturedFavoritesAndMyMusic() throws Exception {
        // The albums are added before login so that the sync reads them together with the server's
        // library.
        mediaStore.addAlbum("Velvet Harbor", "Live At Sea", null, new String[][] {{"/sdcard/v1.mp3", "Wave"}, {"/sdcard/v2.mp3", "Swell"}});
        mediaStore.addAlbum("Amber Fields", "Porch Tapes", null, new String[][] {{"/sdcard/a1.mp3", "Porch"}});
        synced();
        // The second diff is asked with the first one's cookie, brings nothing, and the sync stops.
        String second = server.log.stream().filter(l -> l.startsWith("getLibraryDiff")).skip(1).findFirst().get();
        // The second diff request must carry the timestamp value that came back with the first
        // answer.
        assertTrue(second, second.contains("timestamp=lib-U1-2"));

        assertEquals(Arrays.asList("Discover", "Spotlight", "Summer Mix", "Top Songs"),
                rows(list(R.id.FeaturedListView).getAdapter(), R.id.StationNameTextView));
        // Each featured station's icon is cached under its name with the space removed ("Summer
        // Mix" becomes "SummerMix"), together with an "-active" variant.
        assertTrue(new File(tabs.getCacheDir(), "SummerMix.stationicon").exists());
        assertTrue(new File(tabs.getCacheDir(), "SummerMix-active.stationicon").exists());
        assertEquals(Arrays.asList("Favorite Artists", "Favorite Songs", "Northern Lights Orchestra"),
                rows(list(R.id.FavoritesListView).getAdapter(), R.id.StationNameTextView));
        // Once the favorites exist, the empty-favorites message stays hidden.
        assertEquals(View.GONE, tabs.findViewById(R.id.emptyFavoritesMessageLayout).getVisibility());

        tabs.getTabHost().setCurrentTabByTag(SearchTabActivity.TAB_LIBRARY);
        android.widget.ExpandableListView library = (android.widget.ExpandableListView) tabs.findViewById(R.id.LibraryListView);
        // The adapter is checked for null because My Music is only built after its tab is shown.
        waitFor("My Music", () -> library.getExpandableListAdapter() != null && library.getExpandableListAdapter().getGroupCount() == 3);
        ExpandableListAdapter music = library.getExpandableListAdapter();
        ArrayList<String> artists = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            // A null convertView makes the adapter inflate a fresh group row.
            View group = music.getGroupView(i, false, null, library);
            artists.add(((TextView) group.findViewById(R.id.LibraryArtistNameView)).getText() + " / "
                    + ((TextView) group.findViewById(R.id.LibraryExtraInfoView)).getText());
        }
        // The phone's Velvet Harbor album joins the synced one under one artist.
        assertEquals(Arrays.asList("Amber Fields / 1 album (1 song)", "Northern Lights Orchestra / 1 album (2 songs)",
                "Velvet Harbor / 2 albums (5 songs)"), artists);
        // Group 2 is Velvet Harbor: its synced "Harbor Songs" album holds 3 songs, and the phone's
        // two tracks bring the total to 5.
        assertEquals(2, music.getChildrenCount(2));
        View album = music.getChildView(2, 1, false, null, library);
        assertEquals("Harbor Songs", ((TextView) album.findViewById(R.id.LibraryAlbumNameView)).getText().toString());
        assertEquals("3 songs", ((TextView) album.findViewById(R.id.LibraryAlbumInfoView)).getText().toString());
    }

    @Test
    public void searchFiltersAtOnceAndAsksArtistSearch() throws Exception {
        synced();
        tabs.getTabHost().setCurrentTabByTag(SearchTabActivity.TAB_SEARCH);
        EditText search = (EditText) tabs.findViewById(R.id.SearchEditText);
        search.setText("vel");
        // The filter runs over local stations as soon as the text changes, with no server round
        // trip.
        waitFor("the filtered stations", () -> list(R.id.SearchListView).getCount() == 1);
        View row = list(R.id.SearchListView).getAdapter().getView(0, null, list(R.id.SearchListView));
        CharSequence name = ((TextView) row.findViewById(R.id.StationNameTextView)).getText();
        assertEquals("Velvet Harbor", name.toString());
        ForegroundColorSpan[] spans = ((Spanned) name).getSpans(0, name.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        // The single highlight ends at 3, which is the length of "vel", so only the typed prefix
        // is coloured.
        assertEquals(3, ((Spanned) name).getSpanEnd(spans[0]));
        // The comma after the value marks the end of the query parameter, so "query=vel," does not
        // also match a longer query.
        waitFor("the paused search", () -> server.log.stream().anyMatch(l -> l.startsWith("artistSearch") && l.contains("query=vel,")));

        // A finished word asks at once; its answers appear.
        StationDAO.getInstance(tabs).wipe();
        // The trailing space marks a finished word.
        search.setText("kilo ");
        // No looper time passes here, so the pause timer cannot be what sends it.
        for (int i = 0; i < 500 && server.log.stream().noneMatch(l -> l.contains("query=kilo,")); i++) {
            Thread.sleep(10);
        }
        assertTrue(server.log.stream().anyMatch(l -> l.startsWith("artistSearch") && l.contains("query=kilo,")));
        waitFor("the artist search answer", () -> rows(list(R.id.SearchListView).getAdapter(), R.id.StationNameTextView).equals(Arrays.asList("DJ Kilo")));

        // Back clears a filled filter first.
        assertTrue(tabs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("", search.getText().toString());
        assertFalse(tabs.isFinishing());
    }

    @Test
    public void filterFieldPastTwentyAndEmptyFavoritesMessage() throws Exception {
        synced();
        assertEquals(View.GONE, tabs.findViewById(R.id.FeaturedFilterEditText).getVisibility());
        ArrayList<StationData> more = new ArrayList<StationData>();
        for (int i = 0; i < 17; i++) {
            // The 17 extras bring Featured from 4 to 21 stations, which is past twenty. Every
            // extra except "Extra 0" carries a ":More" part.
            more.add(new StationData(0, "Extra " + i + (i > 0 ? ":More" : ""), null, "X" + i, StationData.TYPE_FEATURED, 0, 0));
        }
        StationDAO.getInstance(tabs).insertSpecialStations(more, StationData.TYPE_FEATURED, false);
        // Switching tabs away and back makes Featured reload from the database.
        tabs.getTabHost().setCurrentTabByTag(SearchTabActivity.TAB_FAVORITES);
        tabs.getTabHost().setCurrentTabByTag(SearchTabActivity.TAB_FEATURED);
        waitFor("21 featured stations", () -> list(R.id.FeaturedListView).getCount() == 21);
        waitFor("the filter field", () -> tabs.findViewById(R.id.FeaturedFilterEditText).getVisibility() == View.VISIBLE);
        // Favorites still holds only 3 stations, so its filter field stays hidden.
        assertEquals(View.GONE, tabs.findViewById(R.id.FavoritesFilterEditText).getVisibility());

        // A row recycled from a station with a second line shows none for a station without one.
        ListView featured = list(R.id.FeaturedListView);
        java.util.List<String> names = rows(featured.getAdapter(), R.id.StationNameTextView);
        View row = featured.getAdapter().getView(names.indexOf("Discover"), null, featured);
        assertEquals("Something new", ((TextView) row.findViewById(R.id.StationExtraTextView)).getText().toString());
        // The Discover row is passed in as convertView, which checks that a recycled row drops its
        // old second line.
        row = featured.getAdapter().getView(names.indexOf("Extra 0"), row, featured);
        assertEquals("", ((TextView) row.findViewById(R.id.StationExtraTextView)).getText().toString());

        // A filter of separators alone matches every station of the featured type.
        EditText filter = (EditText) tabs.findViewById(R.id.FeaturedFilterEditText);
        filter.setText("zzz");
        waitFor("no match", () -> featured.getCount() == 0);
        // The wait expects 22 rows for a filter made only of a separator.
        filter.setText("-");
        waitFor("every featured station", () -> featured.getCount() == 22);

        // With no favourites the Favorites tab shows its empty message.
        StationDAO.getInstance(tabs).wipe();
        tabs.getTabHost().setCurrentTabByTag(SearchTabActivity.TAB_FAVORITES);
        waitFor("the empty message", () -> tabs.findViewById(R.id.emptyFavoritesMessageLayout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void promoIconCutOffMidwayLeavesNoFile() throws Exception {
        // An icon address whose answer breaks off after its first bytes.
        java.net.ServerSocket icons = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (java.net.Socket s = icons.accept()) {
                java.io.BufferedReader request = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
                // Reads the request headers up to the blank line before answering.
                while (!request.readLine().isEmpty()) { }
                // The headers promise 1000 bytes, but only six body bytes are sent before the
                // socket closes, so the download ends early.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\nGIF89a".getBytes());
            } catch (java.io.IOException e) {
            }
        }).start();
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // The fetch runs synchronously on the test thread, so the file check below needs no wait.
        new com.dravodex.gynoid.api.PromoStationFetchRunnable(cache, "Cut", "http://127.0.0.1:" + icons.getLocalPort() + "/cut.png", "").run();
        icons.close();
        // No part of an icon is kept, so the next sync fetches it again.
        assertFalse(new File(cache, "Cut.stationicon").exists());
    }

    @Test
    public void mediaSearchOpensSearchTabWithArtist() throws Exception {
        synced();
        Intent mediaSearch = new Intent(MediaStore.INTENT_ACTION_MEDIA_SEARCH);
        mediaSearch.putExtra(MediaStore.EXTRA_MEDIA_ARTIST, "Amber Fields");
        Gynoid gynoid = Robolectric.buildActivity(Gynoid.class, mediaSearch).setup().get();
        // Gynoid finishes at once, and the search is forwarded to another activity.
        assertTrue(gynoid.isFinishing());
        Intent forwarded = nextStarted("the forwarded search");
        assertEquals(MediaStore.INTENT_ACTION_MEDIA_SEARCH, forwarded.getAction());
        SearchTabActivity searchTabs = launch(forwarded);
        // The forwarded intent opens the Search tab with the artist already entered, which gives
        // one matching station.
        assertEquals(SearchTabActivity.TAB_SEARCH, searchTabs.getTabHost().getCurrentTabTag());
        assertEquals("Amber Fields", ((EditText) searchTabs.findViewById(R.id.SearchEditText)).getText().toString());
        waitFor("the artist", () -> ((ListView) searchTabs.findViewById(R.id.SearchListView)).getCount() == 1);
    }

    @Test
    public void longPressFavoritesAndUnfavoritesAnArtist() throws Exception {
        synced();
        tabs.getTabHost().setCurrentTabByTag(SearchTabActivity.TAB_SEARCH);
        ((EditText) tabs.findViewById(R.id.SearchEditText)).setText("velvet");
        waitFor("Velvet Harbor", () -> list(R.id.SearchListView).getCount() == 1);
        // Builds the long-press menu for the first search row.
        com.android.internal.view.menu.ContextMenuBuilder menu = contextMenu(tabs, list(R.id.SearchListView), 0);
        // For an artist that is not yet a favourite, item 1 is listen, item 2 is favourite and
        // item 3 (unfavourite) is absent.
        assertEquals("Listen to this station", menu.findItem(1).getTitle().toString());
        assertNull(menu.findItem(3));
        assertTrue(tabs.onContextItemSelected(menu.findItem(2)));
        // The wait watches the server's record of the user's favourite artists.
        waitFor("the fa action", () -> server.users.get("ann@example.com").favoriteArtists.contains("R1"));
        assertTrue(server.log.stream().anyMatch(l -> l.startsWith("stationActions") && l.contains("action=fa,") && l.contains("artistKey=R1")));
        tabs.getTabHost().setCurrentTabByTag(SearchTabActivity.TAB_FAVORITES);
        waitFor("the new favourite", () -> rows(list(R.id.FavoritesListView).getAdapter(), R.id.StationNameTextView).contains("Velvet Harbor"));

        tabs.getTabHost().setCurrentTabByTag(SearchTabActivity.TAB_SEARCH);
        menu = contextMenu(tabs, list(R.id.SearchListView), 0);
        // Once the artist is a favourite, the menu swaps item 2 for item 3, unfavourite.
        assertNull(menu.findItem(2));
        assertTrue(tabs.onContextItemSelected(menu.findItem(3)));
        waitFor("the unfa action", () -> !server.users.get("ann@example.com").favoriteArtists.contains("R1"));
    }

    @Test
    public void resumeAfterAnHourLogsInAgainAndSyncs() throws Exception {
        Intent intent = loginIntent();
        ActivityController<SearchTabActivity> controller = Robolectric.buildActivity(SearchTabActivity.class, intent).setup();
        tabs = controller.get();
        waitFor("the first sync", () -> calls("getStationOptions") == 1);
        // Pausing first means that resume() runs the activity's resume path against the changed
        // sync time.
        controller.pause();
        Field last = API.class.getDeclaredField("lastSyncTime");
        last.setAccessible(true);
        // Moves the private last-sync time to 3,600,001 ms ago, one millisecond past an hour.
        last.setLong(API.getInstance(tabs), System.currentTimeMillis() - 3600001L);
        // The login count is taken before resume so the wait can expect exactly one more login.
        long logins = calls("usersLogin");
        controller.resume();
        waitFor("the second sync", () -> calls("usersLogin") == logins + 1 && calls("getStationOptions") == 2 && calls("mediaGetByUser") == 2);
    }
}
