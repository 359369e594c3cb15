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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends PlayerTest {
    private SearchTabActivity tabs;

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

    private void playArtist(String query) throws Exception {
        player = TestHost.playArtist(server, query);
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

    private android.widget.ExpandableListView library() {
        tabs.getTabHost().setCurrentTabByTag(SearchTabActivity.TAB_LIBRARY);
        return (android.widget.ExpandableListView) tabs.findViewById(R.id.LibraryListView);
    }

    private void tapAlbum(android.widget.ExpandableListView library, int group, int child) {
        library.expandGroup(group);
        ShadowLooper.idleMainLooper();
        int flat = library.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForChild(group, child));
        library.performItemClick(null, flat, 0);
    }

    private int indexColor(ListView tracks, int row) {
        View view = tracks.getAdapter().getView(row, null, tracks);
        return ((TextView) view.findViewById(R.id.TrackIndexView)).getCurrentTextColor();
    }

    @Test
    public void albumsPlayOnDemandAndPhoneAlbumsPlayTheirFiles() throws Exception {
        File porch = File.createTempFile("porch", ".mp3");
        mediaStore.addAlbum("Amber Fields", "Porch Tapes", null, new String[][] {{"/sdcard/gone.mp3", "Gone"}, {porch.getPath(), "Porch"}});
        tabs = login();
        android.widget.ExpandableListView library = library();
        waitFor("My Music", () -> library.getExpandableListAdapter() != null && library.getExpandableListAdapter().getGroupCount() == 3);
        tapAlbum(library, 2, 0); // Velvet Harbor: Harbor Songs
        player = launch(nextStarted("the player"));
        waitForTitle("Low Tide");
        click(R.id.PlaylistImageButton);
        assertEquals(View.VISIBLE, player.findViewById(R.id.TrackListingLayout).getVisibility());
        ListView tracks = (ListView) player.findViewById(R.id.TrackListView);
        waitFor("the track list", () -> tracks.getCount() == 3);
        int active = player.getResources().getColor(R.color.trackindex_active);
        assertEquals(active, indexColor(tracks, 0));
        assertNotEquals(active, indexColor(tracks, 1));

        click(R.id.NextImageButton);
        waitForTitle("Lighthouse");
        waitFor("the marked track", () -> indexColor(tracks, 1) == active);
        click(R.id.NoGoodImageButton); // previous, in on-demand mode
        waitForTitle("Low Tide");
        tracks.performItemClick(null, 2, 0);
        waitForTitle("Fog Bank");
        waitFor("op", () -> actions("op", "M3") == 1);
        // The end of the album wraps to the first track, ready but not playing.
        ShadowLooper.idleMainLooper(36, TimeUnit.SECONDS);
        waitForTitle("Low Tide");
        waitFor("ope", () -> actions("ope", "M3") == 1);
        assertEquals(0, playing());

        // Play asked while the first song is still being fetched after a wrap plays it.
        binder.seekTrack(2);
        binder.skip(false);
        binder.playPause();
        waitForTitle("Low Tide");
        waitFor("playing with its notification", () -> playing() == 1 && notifications() == 1);

        // The phone's own album plays its files; a tap on one since removed plays the next.
        tapAlbum(library, 0, 0);
        player = launch(nextStarted("the player"));
        waitFor("the removed file", () -> "Gone".equals(text(R.id.SongTitleTextView)));
        ListView localTracks = (ListView) player.findViewById(R.id.TrackListView);
        waitFor("the local tracks", () -> localTracks.getCount() == 2);
        localTracks.performItemClick(null, 0, 0);
        waitForTitle("Porch");
        assertEquals("Amber Fields", text(R.id.ArtistNameTextView));
        waitFor("the local file playing", () -> playing() == 1);
    }

    @Test
    public void imageAdShowsReportsClickAndHides() throws Exception {
        playArtist("velvet");
        waitForTitle("Low Tide");
        View adLayout = player.findViewById(R.id.AdLayout);
        waitFor("the ad", () -> adLayout.getVisibility() == View.VISIBLE);
        assertArrayEquals(new int[] {-16777216, -16744320}, ((android.graphics.drawable.GradientDrawable) adLayout.getBackground()).getColors());
        assertNotNull(((android.widget.ImageView) player.findViewById(R.id.AdImageView)).getDrawable());
        waitFor("the beacon", () -> server.beaconHits.getOrDefault("A1", 0) == 1);

        click(R.id.AdImageView);
        Intent offer = nextStarted("the ad's address");
        assertEquals("http://ads.example/offer", offer.getDataString());
        waitFor("c", () -> server.log.stream().anyMatch(l -> l.startsWith("reportMobileAdAction") && l.contains("action=c,") && l.contains("adKey=A1")));
        click(R.id.AdCloseImageButton);
        assertEquals(View.INVISIBLE, adLayout.getVisibility());
        waitFor("h", () -> server.log.stream().anyMatch(l -> l.startsWith("reportMobileAdAction") && l.contains("action=h,")));
        assertEquals(1, (int) server.beaconHits.get("A1"));
    }

    @Test
    public void googleAdGoesToTheAdSenseView() throws Exception {
        playFeatured(0); // Discover
        waitForTitle("Midnight Run");
        waitFor("the AdSense view", () -> player.findViewById(R.id.GoogleAdLayout).getVisibility() == View.VISIBLE);
        assertEquals("music,dance", text(R.id.GoogleAdView));
        assertEquals(View.INVISIBLE, player.findViewById(R.id.AdLayout).getVisibility());
        waitFor("the impression", () -> server.beaconHits.getOrDefault("google", 0) == 1);
    }

    @Test
    public void tabsAndPlayerMenus() throws Exception {
        tabs = login();
        org.robolectric.fakes.RoboMenu tabsMenu = new org.robolectric.fakes.RoboMenu(tabs);
        tabs.onCreateOptionsMenu(tabsMenu);
        waitFor("the service", () -> { tabs.onPrepareOptionsMenu(tabsMenu); return true; });
        assertFalse(tabsMenu.findItem(1).isEnabled());
        playArtist("velvet");
        waitForTitle("Low Tide");
        tabs.onPrepareOptionsMenu(tabsMenu);
        assertTrue(tabsMenu.findItem(1).isEnabled());
        tabs.onOptionsItemSelected(tabsMenu.findItem(1));
        assertEquals(PlaybackActivity.class.getName(), nextStarted("currently playing").getComponent().getClassName());

        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(player);
        player.onCreateOptionsMenu(menu);
        player.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(2).isVisible());
        assertFalse(menu.findItem(3).isVisible());
        assertFalse(menu.findItem(4).isEnabled());
        player.onOptionsItemSelected(menu.findItem(2));
        waitFor("fa", () -> server.users.get("ann@example.com").favoriteArtists.contains("R1"));
        player.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(3).isVisible());
        player.onOptionsItemSelected(menu.findItem(3));
        waitFor("unfa", () -> !server.users.get("ann@example.com").favoriteArtists.contains("R1"));

        // Download is offered once the store app is installed.
        android.content.ComponentName storeApp = new android.content.ComponentName("com.amazon.mp3", "com.amazon.mp3.android.client.SearchActivity");
        shadowOf(player.getPackageManager()).addActivityIfNotPresent(storeApp);
        shadowOf(player.getPackageManager()).addIntentFilterForActivity(storeApp, new android.content.IntentFilter(Intent.ACTION_SEARCH));
        player.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(4).isEnabled());
        player.onOptionsItemSelected(menu.findItem(4));
        Intent store = nextStarted("the store");
        assertEquals("com.amazon.mp3", store.getComponent().getPackageName());
        assertEquals("Velvet Harbor Low Tide", store.getStringExtra("actionSearchString"));
        waitFor("b", () -> actions("b", "M1") == 1);

        player.onOptionsItemSelected(menu.findItem(1));
        Intent search = nextStarted("search");
        assertEquals(SearchTabActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("Search", search.getStringExtra("tab"));
    }

    /** Runs what the main thread has due for a while of real time, letting no clock time pass. */
    private void idleNow(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    private long stationRequests() {
        return server.log.stream().filter(l -> l.startsWith("getStation ")).count();
    }

    @Test
    public void failedStationIsAskedAgainASecondLaterWithTheMainThreadFree() throws Exception {
        // With no session, the station's request fails.
        binder.setStation("Velvet Harbor", "R1", 0);
        long start = android.os.SystemClock.uptimeMillis();
        idleNow(1500);
        assertEquals(start, android.os.SystemClock.uptimeMillis());
        assertEquals(1, stationRequests());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitFor("the second request", () -> stationRequests() == 2);

        // The service's end cancels the next retry.
        idleNow(500);
        service.destroy();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Thread.sleep(500);
        assertEquals(2, stationRequests());
    }

    @Test
    public void widgetShowsAndDrivesPlayback() throws Exception {
        android.appwidget.AppWidgetManager widgets = android.appwidget.AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int id = shadowOf(widgets).createWidget(com.dravodex.gynoid.widget.PlayControlWidgetProvider.class, R.layout.playcontrolwidget);
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SoundService.ACTION_WIDGETUPDATE, update.getAction());
        service.withIntent(update).startCommand(0, 1);
        playArtist("velvet");
        waitForTitle("Low Tide");
        View widget = shadowOf(widgets).getViewFor(id);
        waitFor("the widget text", () -> "Low Tide".equals(((TextView) widget.findViewById(R.id.PlayControlWidgetTitleText)).getText().toString()));
        assertEquals("Velvet Harbor", ((TextView) widget.findViewById(R.id.PlayControlWidgetArtistText)).getText().toString());

        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        widget.findViewById(R.id.PlayControlWidgetPlayButton).performClick();
        Intent playPause = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SoundService.ACTION_PLAYPAUSE, playPause.getAction());
        service.withIntent(playPause).startCommand(0, 2);
        assertEquals(0, playing());
        widget.findViewById(R.id.PlayControlWidgetNextButton).performClick();
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 3);
        waitForTitle("Lighthouse");
        waitFor("the widget's next title", () -> "Lighthouse".equals(((TextView) widget.findViewById(R.id.PlayControlWidgetTitleText)).getText().toString()));
        widget.findViewById(R.id.PlayControlWidgetMetadataLayout).performClick();
        assertEquals(PlaybackActivity.class.getName(), nextStarted("the player").getComponent().getClassName());
    }

    private android.media.MediaPlayer currentPlayer() {
        return (android.media.MediaPlayer) currentTrack(service, "mediaPlayer");
    }

    private void command(String command) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.music.musicservicecommand").putExtra("command", command));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void callsNetworkCommandsAndFatalErrors() throws Exception {
        playArtist("velvet");
        waitForTitle("Low Tide");
        waitFor("playing", () -> playing() == 1);

        // A ringing phone pauses; the end of the call resumes.
        org.robolectric.shadows.ShadowTelephonyManager phone = shadowOf((android.telephony.TelephonyManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
        phone.setCallState(android.telephony.TelephonyManager.CALL_STATE_RINGING);
        ShadowLooper.idleMainLooper();
        assertEquals(0, playing());
        phone.setCallState(android.telephony.TelephonyManager.CALL_STATE_IDLE);
        ShadowLooper.idleMainLooper();
        assertEquals(1, playing());

        // A track that keeps failing waits in error until the network comes back.
        for (int error = 1; error <= 4; error++) {
            android.media.MediaPlayer failing = currentPlayer();
            shadowOf(failing).invokeErrorListener(1, 0);
            if (error <= 3) {
                waitFor("a retry", () -> currentPlayer() != null && currentPlayer() != failing);
                waitForTrack(binder);
            }
        }
        waitFor("error reports", () -> actions("error", "M1") == 4);
        assertEquals(0, playing());
        Intent connected = new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        connected.putExtra(android.net.ConnectivityManager.EXTRA_NETWORK_INFO, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(connected);
        waitFor("the restarted track", () -> playing() == 1);

        // The music-service command broadcast.
        command("togglepause");
        assertEquals(0, playing());
        command("togglepause");
        assertEquals(1, playing());
        command("pause");
        assertEquals(0, playing());
        command("next");
        waitForTitle("Lighthouse");
        waitFor("playing", () -> playing() == 1);

        // A call that rings and ends while the song skipped to is still being fetched lets it play.
        binder.skip(false);
        binder.skip(false);
        phone.setCallState(android.telephony.TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(android.telephony.TelephonyManager.CALL_STATE_IDLE);
        waitForTitle("Polar Night");
        waitFor("playing", () -> playing() == 1);

        // A fatal player error offers the dialog whose Ok logs out.
        shadowOf(currentPlayer()).invokeErrorListener(-3, 0);
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog fatal = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(player.getString(R.string.FatalSoundSystemErrorString), shadowOf(fatal).getMessage().toString());
        fatal.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(player.isFinishing());
        assertEquals(5, shadowOf(player).getResultCode());
        assertEquals(SoundService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        waitFor("the logout", () -> server.log.stream().anyMatch(l -> l.startsWith("usersLogout")));

        command("stop");
        int[] progress = new int[3];
        binder.getPlaybackProgress(progress);
        assertEquals(-1, progress[2]);
    }
}
