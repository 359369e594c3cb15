package com.dravodex.gynoid;

import static com.dravodex.gynoid.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravodex.gynoid.service.SoundService;
import com.dravodex.gynoid.service.SoundServiceInterface;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private StubServer server;
    private ServiceController<SoundService> service;
    private SoundServiceInterface binder;
    private SearchTabActivity tabs;
    private PlaybackActivity player;

    @Before
    public void start() throws Exception {
        server = startServer();
        service = startSoundService();
        binder = binder(service);
    }

    @After
    public void stop() {
        server.stop();
    }

    private long actions(String action, String song) {
        return server.log.stream().filter(l -> l.startsWith("stationActions") && l.contains("action=" + action + ",")
                && (song == null || l.contains("musicKey=" + song + ","))).count();
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        player.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private long playing() {
        return players.stream().filter(mp -> {
            try {
                return mp.isPlaying();
            } catch (IllegalStateException released) {
                return false;
            }
        }).count();
    }

    private int notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications().size();
    }

    /** Logs in, waits for the sync and taps a Featured station; returns the player. */
    private void playFeatured(int position) throws Exception {
        tabs = login();
        ListView featured = (ListView) tabs.findViewById(R.id.FeaturedListView);
        waitFor("featured stations", () -> featured.getCount() == 4);
        featured.performItemClick(null, position, 0);
        player = launch(nextStarted("the player"));
    }

    /** Logs in, finds the artist in the Search tab and taps its station. */
    private void playArtist(String query) throws Exception {
        tabs = login();
        waitFor("the top artists", () -> server.log.stream().anyMatch(l -> l.startsWith("getTopArtists")));
        tabs.getTabHost().setCurrentTabByTag(SearchTabActivity.TAB_SEARCH);
        ((TextView) tabs.findViewById(R.id.SearchEditText)).setText(query);
        ListView search = (ListView) tabs.findViewById(R.id.SearchListView);
        waitFor("the artist station", () -> search.getCount() == 1);
        search.performItemClick(null, 0, 0);
        player = launch(nextStarted("the player"));
    }

    private void waitForTitle(String title) {
        waitFor(title, () -> title.equals(text(R.id.SongTitleTextView)));
        waitForTrack(binder);
    }

    @Test
    public void stationPlaysWithControlsAndSkipLimit() throws Exception {
        playArtist("velvet");
        waitForTitle("Low Tide");
        assertEquals("Velvet Harbor", text(R.id.ArtistNameTextView));
        waitFor("album art", () -> new File(player.getCacheDir(), "M1.icon").exists()
                && ((BitmapDrawable) ((android.widget.ImageView) player.findViewById(R.id.AlbumArtImageView)).getDrawable()).getBitmap().getWidth() == 40);
        waitFor("the times", () -> "0:35".equals(text(R.id.TimeTotalTextView)) && player.findViewById(R.id.TimeElapsedTextView).getVisibility() == View.VISIBLE);
        waitFor("the buffer", () -> ((ProgressBar) player.findViewById(R.id.PlaybackProgressBar)).getSecondaryProgress() == 1000);
        waitFor("the notification", () -> notifications() == 1);
        NotificationManager nm = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Velvet Harbor Radio on Streamly", shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        click(R.id.PlayPauseImageButton);
        assertEquals(0, notifications());
        assertEquals(0, playing());
        click(R.id.PlayPauseImageButton);
        assertEquals(1, notifications());
        assertEquals(1, playing());

        // Low Tide came down with the user's favourites at login.
        click(R.id.FavoriteSongImageButton);
        waitFor("unf", () -> !server.users.get("ann@example.com").favoriteSongs.contains("M1"));
        assertNull(ShadowToast.getTextOfLatestToast());
        click(R.id.FavoriteSongImageButton);
        assertEquals("Song favorited!", ShadowToast.getTextOfLatestToast());
        waitFor("f", () -> server.users.get("ann@example.com").favoriteSongs.contains("M1") && actions("f", "M1") == 1);

        // "No good" marks the song down and moves on; it counts as a skip.
        click(R.id.NoGoodImageButton);
        waitFor("x", () -> actions("x", "M1") == 1);
        waitForTitle("Lighthouse");
        String[] titles = {"Fog Bank", "Polar Night", "Snowfield", "Dusty Road", "Barn Dance"};
        for (String title : titles) {
            click(R.id.NextImageButton);
            waitForTitle(title);
        }
        waitFor("the skips", () -> actions("s", null) == 5);

        // The seventh skip in the hour is refused with a toast, and "no good" no longer moves on.
        click(R.id.NextImageButton);
        assertEquals(player.getString(R.string.CannotSkipToastMessage), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Barn Dance", text(R.id.SongTitleTextView));
        click(R.id.NoGoodImageButton);
        waitFor("x again", () -> actions("x", "M9") == 1);
        click(R.id.NoGoodImageButton);
        waitFor("unx", () -> actions("unx", "M9") == 1);
        assertEquals("Barn Dance", text(R.id.SongTitleTextView));
    }

    @Test
    public void playsAreReportedAndPlaylistEndFetchesAnother() throws Exception {
        playFeatured(1);
        waitForTitle("Low Tide");
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        waitFor("p to p3", () -> actions("p", "M1") == 1 && actions("p1", "M1") == 1 && actions("p2", "M1") == 1 && actions("p3", "M1") == 1);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor("pe", () -> actions("pe", "M1") == 1);
        waitForTitle("Polar Night");
        ShadowLooper.idleMainLooper(36, TimeUnit.SECONDS);
        waitForTitle("Dusty Road");
        ShadowLooper.idleMainLooper(36, TimeUnit.SECONDS);
        waitFor("the next playlist", () -> server.log.stream().filter(l -> l.startsWith("getStation ")).count() == 2);
        waitForTitle("Low Tide");
        // Plays rank the top artists.
        assertTrue(server.log.stream().noneMatch(l -> l.contains("statusCode")));
    }
}
