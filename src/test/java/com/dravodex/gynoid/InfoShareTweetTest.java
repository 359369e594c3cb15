package com.dravodex.gynoid;

import static com.dravodex.gynoid.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.dravodex.gynoid.db.DBOpenHelper;
import com.dravodex.gynoid.service.SoundService;
import com.dravodex.gynoid.service.SoundServiceInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InfoShareTweetTest extends PlayerTest {

    @Before
    public void playVelvetHarbor() throws Exception {
        player = playArtist(server, "velvet");
        waitFor("Low Tide", () -> "Low Tide".equals(((TextView) player.findViewById(R.id.SongTitleTextView)).getText().toString()));
    }

    private long actions(String action, String key) {
        return server.log.stream().filter(l -> l.startsWith("stationActions") && l.contains("action=" + action + ",")
                && l.contains("artistKey=" + key + ",")).count();
    }

    private void playerMenu(int item) {
        RoboMenu menu = new RoboMenu(player);
        player.onCreateOptionsMenu(menu);
        player.onPrepareOptionsMenu(menu);
        player.onOptionsItemSelected(menu.findItem(item));
    }

    private String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void artistInfoShowsBioRelatedStationsAndFanButton() throws Exception {
        View more = player.findViewById(R.id.MoreInfoImageButton);
        waitFor("the more-info button", () -> more.getVisibility() == View.VISIBLE);
        waitFor("the artist image", () -> currentTrack(service, "artistInfo") != null
                && ((com.dravodex.gynoid.api.ArtistInfo) currentTrack(service, "artistInfo")).imagePath != null);
        ShadowLooper.idleMainLooper();
        more.performClick();
        ArtistInfoActivity info = launch(nextStarted("artist info"));
        assertEquals("Velvet Harbor", text(info, R.id.ArtistNameTextView));
        assertEquals(View.VISIBLE, info.findViewById(R.id.ArtistImageView).getVisibility());
        assertNotNull(((android.widget.ImageView) info.findViewById(R.id.ArtistImageView)).getDrawable());
        assertEquals("Velvet Harbor is a four-piece band from the coast... (more)", text(info, R.id.ArtistBioTextView));
        ListView list = (ListView) info.findViewById(R.id.ArtistInfoListView);
        list.performItemClick(null, 1, 0);
        assertTrue(text(info, R.id.ArtistBioTextView).endsWith("about boats and weather."));
        list.performItemClick(null, 1, 0);
        assertTrue(text(info, R.id.ArtistBioTextView).endsWith("(more)"));

        // Related stations, with the long-press menu; Northern Lights Orchestra is a favourite.
        assertEquals(5, list.getCount());
        assertEquals("Amber Fields", ((Cursor) list.getItemAtPosition(3)).getString(1));
        assertEquals("Northern Lights Orchestra", ((Cursor) list.getItemAtPosition(4)).getString(1));
        com.android.internal.view.menu.ContextMenuBuilder menu = contextMenu(info, list, 4);
        assertNotNull(menu.findItem(3));
        menu = contextMenu(info, list, 3);
        assertEquals("Listen to this station", menu.findItem(1).getTitle().toString());
        assertTrue(info.onContextItemSelected(menu.findItem(2)));
        waitFor("fa", () -> server.users.get("ann@example.com").favoriteArtists.contains("R4"));

        // The fan button toggles the artist's favourite.
        assertEquals("Favorite this Artist", text(info, R.id.ArtistFanTextView));
        info.findViewById(R.id.ArtistFanButton).performClick();
        assertEquals("Unfavorite this Artist", text(info, R.id.ArtistFanTextView));
        waitFor("fa R1", () -> server.users.get("ann@example.com").favoriteArtists.contains("R1"));
        info.findViewById(R.id.ArtistFanTextView).performClick();
        assertEquals("Favorite this Artist", text(info, R.id.ArtistFanTextView));
        waitFor("unfa R1", () -> actions("unfa", "R1") == 1);

        // Events and venues were stored.
        Cursor events = DBOpenHelper.getDB(info).rawQuery("SELECT venue_name FROM events JOIN venues ON events.venue_key = venues.venue_key WHERE event_key = ?", new String[] {"E1"});
        assertTrue(events.moveToFirst());
        assertEquals("Harbor Hall", events.getString(0));
        events.close();

        // The menu.
        RoboMenu options = new RoboMenu(info);
        info.onCreateOptionsMenu(options);
        info.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(1).isEnabled());
        assertFalse(options.findItem(3).isEnabled());
        info.onOptionsItemSelected(options.findItem(1));
        assertEquals(PlaybackActivity.class.getName(), nextStarted("currently playing").getComponent().getClassName());
        info.onOptionsItemSelected(options.findItem(2));
        assertEquals("Search", nextStarted("search").getStringExtra("tab"));
        android.content.ComponentName storeApp = new android.content.ComponentName("com.amazon.mp3", "com.amazon.mp3.android.client.SearchActivity");
        shadowOf(info.getPackageManager()).addActivityIfNotPresent(storeApp);
        shadowOf(info.getPackageManager()).addIntentFilterForActivity(storeApp, new android.content.IntentFilter(Intent.ACTION_SEARCH));
        info.onPrepareOptionsMenu(options);
        info.onOptionsItemSelected(options.findItem(3));
        assertEquals("Velvet Harbor", nextStarted("the store").getStringExtra("actionSearchString"));
        waitFor("b", () -> actions("b", "R1") == 1);

        // A related station plays on tap.
        list.performItemClick(null, 3, 0);
        assertEquals(PlaybackActivity.class.getName(), nextStarted("the player").getComponent().getClassName());
        assertTrue(info.isFinishing());
        assertEquals("R4", binder.getActiveKey());
    }

    @Test
    public void shareSendsAddressesAndMessage() throws Exception {
        PhoneContacts contacts = PhoneContacts.register();
        contacts.add("Bo Neu", "bo@example.com");
        contacts.add("Cy Old", "cy@example.com");
        playerMenu(5);
        Intent shareIntent = nextStarted("share");
        ShareActivity share = launch(shareIntent);
        assertEquals("Low Tide", text(share, R.id.ShareMediaTitleTextView));
        assertEquals("Velvet Harbor", text(share, R.id.ShareMediaArtistTextView));

        MultiAutoCompleteTextView emails = (MultiAutoCompleteTextView) share.findViewById(R.id.ShareMediaEmailEditText);
        CursorAdapter completions = (CursorAdapter) emails.getAdapter();
        completions.getFilter().filter("ne");
        waitFor("a completion", () -> completions.getCount() == 1);
        assertEquals("Bo Neu <bo@example.com>", ((TextView) completions.getView(0, null, new android.widget.FrameLayout(share))).getText().toString());
        assertEquals("bo@example.com", completions.convertToString((Cursor) completions.getItem(0)).toString());

        View shareButton = share.findViewById(R.id.ShareButton);
        emails.setText("bo@e");
        assertFalse(shareButton.isEnabled());
        emails.setText("bo@example.com, cy@example.com, ");
        assertTrue(shareButton.isEnabled());
        ((TextView) share.findViewById(R.id.ShareMediaMessageEditText)).setText("Listen!");
        shareButton.performClick();
        assertTrue(share.isFinishing());
        waitFor("the share", () -> server.shares.size() == 1);
        assertEquals("M1", server.shares.get(0).getString("mediaKey"));
        assertEquals("bo@example.com, cy@example.com", server.shares.get(0).getString("emails"));
        assertEquals("Listen!", server.shares.get(0).getString("message"));

        ShareActivity cancelled = launch(shareIntent);
        ((TextView) cancelled.findViewById(R.id.ShareMediaEmailEditText)).setText("cy@example.com");
        cancelled.findViewById(R.id.CancelButton).performClick();
        assertTrue(cancelled.isFinishing());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, server.shares.size());
    }

    @Test
    public void tweetSendsRemembersAndShowsRefusals() throws Exception {
        playerMenu(6);
        Intent tweetIntent = nextStarted("tweet");
        TwitterActivity tweet = launch(tweetIntent);
        String message = "Listening to 'Low Tide' by Velvet Harbor @streamly http://x.streamly.example/M1";
        assertEquals(message, text(tweet, R.id.TwitterMessageEditText));
        assertEquals(String.valueOf(140 - message.length()), text(tweet, R.id.TwitterCharacterCountTextView));
        View update = tweet.findViewById(R.id.TwitterUpdateButton);
        assertFalse(update.isEnabled());
        ((TextView) tweet.findViewById(R.id.TwitterUsernameEditText)).setText("anntweets");
        ((TextView) tweet.findViewById(R.id.TwitterPasswordEditText)).setText("wrong");
        assertTrue(update.isEnabled());
        ((android.widget.CheckBox) tweet.findViewById(R.id.TwitterRememberCheckBox)).setChecked(true);

        update.performClick();
        waitFor("the refusal", () -> tweet.findViewById(R.id.TwitterErrorTextView).getVisibility() == View.VISIBLE);
        assertTrue(update.isEnabled());
        assertEquals(tweet.getString(R.string.TwitterUpdateButtonString), text(tweet, R.id.TwitterUpdateButton));

        ((TextView) tweet.findViewById(R.id.TwitterPasswordEditText)).setText("birdpw");
        update.performClick();
        waitFor("the success", () -> tweet.getString(R.string.TwitterUpdateButtonSuccessString).equals(text(tweet, R.id.TwitterUpdateButton)));
        assertFalse(update.isEnabled());
        assertEquals(message, server.tweets.get(0).getString("tweet"));

        TwitterActivity again = launch(tweetIntent);
        assertEquals("anntweets", text(again, R.id.TwitterUsernameEditText));
        assertEquals("birdpw", text(again, R.id.TwitterPasswordEditText));
    }
}
