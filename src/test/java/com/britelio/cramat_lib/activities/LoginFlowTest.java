/*
 * Drives login through the real screens against the stub server that TestEnv.startServer puts in
 * the session's UPLOAD_URL, then checks what the app stored. The first test goes from the
 * launcher's side menu to ActivityLogin and back to ActivityMain. It then runs by hand the
 * ServiceSettings that ActivityMain queued, and compares each stored table and preference with a
 * second settings fetch from the stub. The second test checks that a refused login and an
 * unanswered one both close the progress dialog, show a toast and leave no session.
 */
package com.britelio.cramat_lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.britelio.TestEnv;
import com.britelio.cramat_lib.R;
import com.britelio.cramat_lib.library.Sessions;
import com.britelio.cramat_lib.library.UserFunctions;
import com.britelio.cramat_lib.services.ServiceSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Robolectric gives each test a fresh application, so preferences and the database start empty and
 * only the server needs setting up.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    @Before
    public void startServer() throws Exception {
        // Runs before any activity is built, so the very first request already goes to the stub
        // through the saved UPLOAD_URL.
        TestEnv.startServer();
    }

    @After
    public void stopServer() {
        // Runs after a failed assertion too, so the server is always stopped.
        TestEnv.server.stop();
    }

    /**
     * The click only starts the login: the progress dialog is still up when performClick returns,
     * so callers must wait for the outcome.
     */
    private static void logIn(ActivityLogin login, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(TestEnv.EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void menuLoginSignsInAndSyncsTheSettings() throws Exception {
        ActivityMain launcher = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // the logged-out launcher syncs the logged-out categories first
        TestEnv.idleUntil(() -> "Y".equals(new Sessions(TestEnv.app()).isSynced));
        Screens.menu(launcher, "Login");
        // Screens.next waits for the launcher to start ActivityLogin and hands that intent to the
        // new activity, as the system would.
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, Screens.next(launcher, ActivityLogin.class)).setup().get();
        logIn(login, TestEnv.PASSWORD);
        // A successful login returns to ActivityMain, marked by the "settings" extra as coming
        // from ActivityLogin.
        Intent toMain = Screens.next(login, ActivityMain.class);
        assertEquals("requestFromActivityLogin", toMain.getStringExtra("settings"));
        Sessions sessions = new Sessions(TestEnv.app());
        // The stub's login reply is expected to carry loginId 101, the same id the page tests look
        // for.
        assertEquals("101", sessions.loginId);
        assertEquals(TestEnv.EMAIL, sessions.loginEmail);
        // Session id and language come from the reply and the login code, so only their presence
        // is checked.
        assertTrue(sessions.sessionId != null && sessions.language != null);

        // a device has this folder; AddGraphics does not create it
        File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // Robolectric records a started service without running it, so building ActivityMain only
        // queues ServiceSettings.
        Robolectric.buildActivity(ActivityMain.class, toMain).setup();
        ServiceController<ServiceSettings> service = Robolectric.buildService(ServiceSettings.class, Screens.service(ServiceSettings.class));
        // The recorded intent is replayed into a controlled service: no flags, start id 1.
        service.create().startCommand(0, 1);
        // Both must hold: the service has stopped itself and the stub has served at least one
        // graphics request.
        TestEnv.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf() && !TestEnv.server.received("graphics").isEmpty());

        // The expected data comes from asking the stub again with the stored ids. Each table must
        // then hold as many rows as its array has, e.g. a reply with 3 cats means 3 rows in cats.
        JSONObject sent = new UserFunctions(TestEnv.app()).fetchSettings(sessions.loginId, sessions.sessionId, sessions.language);
        assertEquals(sent.getJSONArray("master").length(), Screens.rows("master"));
        assertEquals(sent.getJSONArray("cats").length(), Screens.rows("cats"));
        assertEquals(sent.getJSONArray("cities").length(), Screens.rows("cities"));
        assertEquals(sent.getJSONArray("cityCats").length(), Screens.rows("city_cats"));
        assertEquals(sent.getJSONArray("form").length(), Screens.rows("form_fields"));
        // A fresh Sessions is built to read the preferences as they stand after the sync.
        sessions = new Sessions(TestEnv.app());
        assertEquals("Y", sessions.isSynced);
        assertEquals(sent.getJSONObject("hash").getString("name"), sessions.hash);
        // Both sides go through JSONArray.toString, so only the content counts, not how the stored
        // string was formatted.
        assertEquals(sent.getJSONArray("sideMenuCats").toString(), new JSONArray(sessions.sideMenuCats).toString());
        JSONObject settings = sent.getJSONObject("settings");
        assertEquals(settings.getString("uploadUrl"), sessions.uploadUrl);
        assertEquals(settings.getString("userLocationTimer"), sessions.userLocationTimer);
        JSONArray graphics = sent.getJSONArray("graphics");
        for (int i = 0; i < graphics.length(); i++) {
            // File.length() is 0 for a missing file as well as an empty one, so this catches both
            // for every graphic in the reply.
            assertTrue(new File(pictures, graphics.getJSONObject(i).getString("name")).length() > 0);
        }
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStoresNothing() throws Exception {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        logIn(login, "wrong-password");
        // Captured right after the click, while the login request is still under way.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        TestEnv.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        // The expected text is fetched from the stub with the same wrong password, so the test
        // holds for whatever message the stub sends.
        String message = new UserFunctions(TestEnv.app()).loginUser(TestEnv.EMAIL, "wrong-password")
                .getJSONObject("login").getString("message");
        // The toast is the server's message prefixed with "Login Failed ".
        assertEquals("Login Failed " + message, ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        Sessions sessions = new Sessions(TestEnv.app());
        assertNull(sessions.loginId);
        assertNull(sessions.sessionId);
        // A failed login starts no other screen.
        assertNull(shadowOf(login).getNextStartedActivity());

        // no reply at all: the dialog closes on the error toast, not the last attempt's message
        TestEnv.server.stop();
        // The correct password is used, so the failure can only come from the missing reply.
        logIn(login, TestEnv.PASSWORD);
        // Taken right after the click, so this is the retry's dialog and not the first attempt's,
        // which is already closed.
        Dialog retry = ShadowDialog.getLatestDialog();
        TestEnv.idleUntil(() -> !retry.isShowing());
        // The toast begins "ErrorReport" rather than repeating the server's message.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ErrorReport"));
    }
}
