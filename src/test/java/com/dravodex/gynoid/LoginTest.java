package com.dravodex.gynoid;

import static com.dravodex.gynoid.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dravodex.gynoid.api.API;
import com.dravodex.gynoid.api.APIReturnResult;
import com.dravodex.gynoid.db.FavoriteDAO;
import com.dravodex.gynoid.db.StationDAO;
import com.dravodex.gynoid.db.StationData;
import com.dravodex.gynoid.service.SoundService;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTest {

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("dravodex.prefs", 0);
    }

    private AlertDialog alert(String what) {
        waitFor(what, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void launcherShowsLoginScreen() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dravodex.gynoid");
        Gynoid gynoid = Robolectric.buildActivity(Gynoid.class, launcher).setup().get();
        assertEquals(Gynoid.class.getName(), launcher.getComponent().getClassName());
        assertEquals("Version 1.2", ((TextView) gynoid.findViewById(R.id.VersionTextView)).getText().toString());
        assertNotNull(gynoid.findViewById(R.id.UsernameEditText));
        assertNotNull(gynoid.findViewById(R.id.PasswordEditText));
        assertTrue(gynoid.findViewById(R.id.SignupButton).isEnabled());
        assertFalse(gynoid.findViewById(R.id.LoginButton).isEnabled());
    }

    @Test
    public void loginReachesTabsAndIsRemembered() throws Exception {
        Gynoid gynoid = Robolectric.buildActivity(Gynoid.class).setup().get();
        type(gynoid, R.id.UsernameEditText, "ann@example.com");
        assertFalse(gynoid.findViewById(R.id.LoginButton).isEnabled());
        SearchTabActivity tabs = login();
        assertEquals("ann@example.com", prefs().getString("username", null));
        assertEquals("secret", prefs().getString("password", null));
        // The stored password stays out of backups.
        assertEquals(0, tabs.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_ALLOW_BACKUP);
        assertEquals("U1", API.getInstance(tabs).getUserPerson().id);

        // The next start skips the login screen, with the fields remembered.
        Gynoid again = Robolectric.buildActivity(Gynoid.class).setup().get();
        assertEquals("ann@example.com", ((TextView) again.findViewById(R.id.UsernameEditText)).getText().toString());
        assertTrue(again.isFinishing());
        assertEquals(SearchTabActivity.class.getName(), nextStarted("tabs").getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        Gynoid gynoid = Robolectric.buildActivity(Gynoid.class).setup().get();
        type(gynoid, R.id.UsernameEditText, "ann@example.com");
        type(gynoid, R.id.PasswordEditText, "wrong");
        gynoid.findViewById(R.id.LoginButton).performClick();
        AlertDialog dialog = alert("the failure dialog");
        assertEquals("Wrong e-mail address or password.", shadowOf(dialog).getMessage().toString());
        assertFalse(gynoid.isFinishing());
    }

    @Test
    public void updateDialogOpensTheNewVersion() {
        Gynoid upToDate = Robolectric.buildActivity(Gynoid.class).setup().get();
        waitFor("the version check", () -> server.log.stream().anyMatch(l -> l.startsWith("getClientVersion")));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        server.newestClientVersion = 13;
        Gynoid gynoid = Robolectric.buildActivity(Gynoid.class).setup().get();
        AlertDialog dialog = alert("the update dialog");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent market = nextStarted("the update address");
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("http://market.example/details?id=com.dravodex.gynoid", market.getDataString());
        assertTrue(gynoid.isFinishing());
    }

    @Test
    public void signupCreatesAccountAndReachesTabs() throws Exception {
        Gynoid gynoid = Robolectric.buildActivity(Gynoid.class).setup().get();
        gynoid.findViewById(R.id.SignupButton).performClick();
        Intent signupIntent = shadowOf(gynoid).getNextStartedActivityForResult().intent;
        SignupActivity signup = launch(signupIntent);
        Button signupButton = signup.findViewById(R.id.SignupButton);
        type(signup, R.id.FirstNameEditText, "Bo");
        type(signup, R.id.LastNameEditText, "Neu");
        type(signup, R.id.EmailEditText, "bo@example.com");
        type(signup, R.id.PasswordEditText, "pw1");
        ((RadioButton) signup.findViewById(R.id.MaleRadiobutton)).setChecked(true);
        assertFalse(signupButton.isEnabled());
        signup.findViewById(R.id.BirthdayButton).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1985, 2, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(signupButton.isEnabled());
        signupButton.performClick();
        waitFor("signup to finish", signup::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
        assertEquals("03/14/1985", server.users.get("bo@example.com").birthday);
        assertEquals("Male", server.users.get("bo@example.com").gender);

        shadowOf(gynoid).receiveResult(signupIntent, Activity.RESULT_OK, null);
        assertEquals(SearchTabActivity.class.getName(), nextStarted("tabs").getComponent().getClassName());
        assertEquals("bo@example.com", prefs().getString("username", null));

        // The same address again is refused with the server's message.
        SignupActivity second = launch(signupIntent);
        type(second, R.id.FirstNameEditText, "Bo");
        type(second, R.id.LastNameEditText, "Neu");
        type(second, R.id.EmailEditText, "bo@example.com");
        type(second, R.id.PasswordEditText, "pw1");
        ((RadioButton) second.findViewById(R.id.FemaleRadioButton)).setChecked(true);
        second.onDateSet(null, 1990, 0, 1);
        second.findViewById(R.id.SignupButton).performClick();
        AlertDialog failure = alert("the signup failure");
        assertEquals("That e-mail address already has an account.", shadowOf(failure).getMessage().toString());
        assertFalse(second.isFinishing());
    }

    @Test
    public void tabsMenuHelpAndLogout() throws Exception {
        SearchTabActivity tabs = login();
        shadowOf((Activity) tabs).clickMenuItem(2);
        Intent help = nextStarted("the help page");
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertTrue(help.getDataString().contains("/faq/"));

        shadowOf((Activity) tabs).clickMenuItem(3);
        assertTrue(tabs.isFinishing());
        assertEquals(SoundService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(Gynoid.class.getName(), nextStarted("the login screen").getComponent().getClassName());
        waitFor("the logout call", () -> server.log.stream().anyMatch(l -> l.startsWith("usersLogout")));
        assertNull(API.getInstance(tabs).getUserPerson());
    }

    /** Collects the API results a call reports. */
    private static class Results extends Handler {
        final ArrayList<APIReturnResult> results = new ArrayList<APIReturnResult>();

        Results() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            results.add((APIReturnResult) msg.obj);
        }

        APIReturnResult await() {
            waitFor("an API result", () -> !results.isEmpty());
            return results.remove(0);
        }
    }

    @Test
    public void signedCallsAndSessions() {
        API api = API.getInstance(RuntimeEnvironment.getApplication());
        Results results = new Results();
        // Values with form-encoding characters and non-ASCII text are signed as sent.
        api.artistSearch("Velvet & Harbor = ö", results);
        assertEquals(APIReturnResult.SUCCESS, results.await().returnStatus);
        api.artistSearch("velvet", results);
        assertEquals(APIReturnResult.SUCCESS, results.await().returnStatus);
        // A call about the user without a session is refused, and the app reports the code.
        api.usersGetCurrentUser(results);
        assertEquals(APIReturnResult.LOGIN_REQUIRED, results.await().returnStatus);
    }

    @Test
    public void anotherAccountWipesLocalData() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        StationDAO stations = StationDAO.getInstance(app);
        stations.insertStation(new StationData(0, "Cached Search", null, "R9", 0, 0, 0), true);
        stations.insertStation(new StationData(0, "Kept Favorite", null, "R8", 5000, 0, 0), true);
        FavoriteDAO.getInstance(app).setFavoriteStatus("M9", FavoriteDAO.TYPE_MUSIC, true);
        java.io.File diff = java.io.File.createTempFile("diff", ".txt");
        java.nio.file.Files.writeString(diff.toPath(), "v1\n1\n[]\n0\n1\n{\"k\":\"R9\",\"t\":\"Old\",\"a\":[{\"k\":\"L9\",\"t\":\"Old Album\","
                + "\"tp\":\"Album\",\"i\":null,\"s\":[[\"M9\",1]]}],\"m\":[{\"k\":\"M9\",\"t\":\"Old Song\",\"d\":60}]}\n");
        com.dravodex.gynoid.db.MediaDAO media = com.dravodex.gynoid.db.MediaDAO.getInstance(app);
        assertTrue(media.insertMedia(diff, new int[3], new String[1]));

        // The same account keeps favourites and drops only cached searches.
        prefs().edit().putString("username", "ann@example.com").putString("syncCookie", "old").commit();
        loginIntent();
        assertNull(stations.getStationWithKey("R9"));
        assertNotNull(stations.getStationWithKey("R8"));
        assertTrue(FavoriteDAO.getInstance(app).isFavorited("M9"));
        assertEquals(1, media.getTrackKeysForPlaylistKey("L9").length);

        // Another account drops stations, favourites and the sync cookie.
        prefs().edit().putString("username", "someone@example.com").putString("syncCookie", "old").commit();
        API.getInstance(app).setUserPerson(null);
        loginIntent();
        assertNull(stations.getStationWithKey("R8"));
        assertFalse(FavoriteDAO.getInstance(app).isFavorited("M9"));
        assertEquals(0, media.getTrackKeysForPlaylistKey("L9").length);
        assertFalse("old".equals(prefs().getString("syncCookie", null)));
    }
}
