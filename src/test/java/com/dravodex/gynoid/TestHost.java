package com.dravodex.gynoid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * What the phone does around the app in these tests: a fresh stand-in server for each test, the
 * app's singletons reset as a new process would have them, and the main looper run while the
 * app's background calls complete.
 */
public class TestHost {
    public static PhoneMediaStore mediaStore;

    public static StubServer startServer() throws Exception {
        for (String[] field : new String[][] {
                {"com.dravodex.gynoid.api.API", "instance"}, {"com.dravodex.gynoid.api.API", "userPerson"},
                {"com.dravodex.gynoid.db.DBOpenHelper", "db"}, {"com.dravodex.gynoid.db.StationDAO", "instance"},
                {"com.dravodex.gynoid.db.MediaDAO", "instance"}, {"com.dravodex.gynoid.db.FavoriteDAO", "instance"},
                {"com.dravodex.gynoid.db.EventDAO", "instance"}, {"com.dravodex.gynoid.util.ClientDataTracker", "instance"},
                {"com.dravodex.gynoid.GynoidActivity", "waveDrawable"}}) {
            Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        mediaStore = PhoneMediaStore.register();
        StubServer server = new StubServer(0);
        System.setProperty("dravodex.server", server.base());
        return server;
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the app to start an activity and returns its intent. */
    public static Intent nextStarted(String what) {
        final Intent[] next = new Intent[1];
        waitFor(what, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity the app asked for, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) throws Exception {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        return controller.setup().get();
    }

    /** Logs in as the catalog's user from the launcher and returns the station tabs. */
    public static SearchTabActivity login() throws Exception {
        return launch(loginIntent());
    }

    /** Logs in as the catalog's user from the launcher; returns the intent for the tabs. */
    public static Intent loginIntent() {
        Gynoid gynoid = Robolectric.buildActivity(Gynoid.class).setup().get();
        type(gynoid, R.id.UsernameEditText, "ann@example.com");
        type(gynoid, R.id.PasswordEditText, "secret");
        gynoid.findViewById(R.id.LoginButton).performClick();
        Intent tabs;
        do {
            tabs = nextStarted("the station tabs");
        } while (!tabs.getComponent().getClassName().equals(SearchTabActivity.class.getName()));
        return tabs;
    }

    /** The context menu a long-press on a list row opens, as the window builds it. */
    public static com.android.internal.view.menu.ContextMenuBuilder contextMenu(Activity activity, android.widget.ListView list, int position) {
        com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(activity);
        android.widget.AdapterView.AdapterContextMenuInfo info = new android.widget.AdapterView.AdapterContextMenuInfo(list, position, 0);
        menu.setCurrentMenuInfo(info);
        activity.onCreateContextMenu(menu, list, info);
        return menu;
    }

    /** The texts of a list's rows as the adapter shows them. */
    public static java.util.List<String> rows(android.widget.ListAdapter adapter, int textId) {
        java.util.List<String> rows = new java.util.ArrayList<String>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            android.view.View row = adapter.getView(i, null, new android.widget.FrameLayout(RuntimeEnvironment.getApplication()));
            rows.add(((android.widget.TextView) row.findViewById(textId)).getText().toString());
        }
        return rows;
    }

    /** The players the app created, newest last. */
    public static java.util.List<android.media.MediaPlayer> players = new java.util.ArrayList<android.media.MediaPlayer>();

    /**
     * Creates SoundService as Android does when the app first starts it, hands activities its own
     * binder, and stands in for the media decoder: a stream that the server serves, or a local
     * file that exists, decodes to 35 seconds of audio, buffered at once.
     */
    public static org.robolectric.android.controller.ServiceController<com.dravodex.gynoid.service.SoundService> startSoundService() {
        players.clear();
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((mp, smp) -> players.add(mp));
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            try {
                Field f = ds.getClass().getDeclaredField("dataSource");
                f.setAccessible(true);
                String source = (String) f.get(ds);
                boolean decodable = source.startsWith("http")
                        ? ((java.net.HttpURLConnection) new java.net.URL(source).openConnection()).getResponseCode() == 200
                        : new java.io.File(source).exists();
                if (!decodable) {
                    return null;
                }
                org.robolectric.shadows.ShadowMediaPlayer.MediaInfo info = new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(35000, 50);
                info.scheduleEventAtOffset(100, (mp, smp) -> {
                    try {
                        Field l = android.media.MediaPlayer.class.getDeclaredField("mOnBufferingUpdateListener");
                        l.setAccessible(true);
                        ((android.media.MediaPlayer.OnBufferingUpdateListener) l.get(mp)).onBufferingUpdate(mp, 100);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
                return info;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        android.app.Application app = RuntimeEnvironment.getApplication();
        org.robolectric.android.controller.ServiceController<com.dravodex.gynoid.service.SoundService> service =
                Robolectric.buildService(com.dravodex.gynoid.service.SoundService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, com.dravodex.gynoid.service.SoundService.class), service.get().onBind(null));
        return service;
    }

    /** The binder the activities get. */
    public static com.dravodex.gynoid.service.SoundServiceInterface binder(org.robolectric.android.controller.ServiceController<com.dravodex.gynoid.service.SoundService> service) {
        return com.dravodex.gynoid.service.SoundServiceInterface.Stub.asInterface(service.get().onBind(null));
    }

    /** Waits until the current track is decoded and playing or paused; returns {elapsed, buffer, total}. */
    public static int[] waitForTrack(com.dravodex.gynoid.service.SoundServiceInterface binder) {
        int[] progress = new int[3];
        waitFor("a prepared track", () -> {
            try {
                binder.getPlaybackProgress(progress);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return progress[2] > 0;
        });
        return progress;
    }

    /** Logs in, finds the artist in the Search tab and taps its station; returns the player. */
    public static PlaybackActivity playArtist(StubServer server, String query) throws Exception {
        SearchTabActivity tabs = login();
        waitFor("the top artists", () -> server.log.stream().anyMatch(l -> l.startsWith("getTopArtists")));
        tabs.getTabHost().setCurrentTabByTag(SearchTabActivity.TAB_SEARCH);
        type(tabs, R.id.SearchEditText, query);
        android.widget.ListView search = (android.widget.ListView) tabs.findViewById(R.id.SearchListView);
        waitFor("the artist station", () -> search.getCount() == 1);
        search.performItemClick(null, 0, 0);
        return launch(nextStarted("the player"));
    }

    /** A field of the service's current track, as the service holds it. */
    public static Object currentTrack(org.robolectric.android.controller.ServiceController<com.dravodex.gynoid.service.SoundService> service, String field) {
        try {
            java.lang.reflect.Method current = com.dravodex.gynoid.service.SoundService.class.getDeclaredMethod("getCurrentTrack");
            current.setAccessible(true);
            Object track = current.invoke(service.get());
            Field f = track.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(track);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void type(Activity activity, int id, String text) {
        ((android.widget.TextView) activity.findViewById(id)).setText(text);
    }
}
