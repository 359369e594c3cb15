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

    public static void type(Activity activity, int id, String text) {
        ((android.widget.TextView) activity.findViewById(id)).setText(text);
    }
}
