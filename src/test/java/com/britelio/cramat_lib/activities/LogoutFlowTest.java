/*
 * Checks logout from a synced session, and logout when no reply comes. The first test expects the
 * session id in the logout request, the session and master rows cleared, and the logged-out
 * categories fetched again from the 8089 server. The logged-out menu must then offer Login. The
 * second test points UPLOAD_URL at an address that cannot answer and expects a failure toast with
 * the session kept.
 */
package com.britelio.cramat_lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.britelio.TestEnv;
import com.britelio.cramat_lib.library.Sessions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LogoutFlowTest {
    // Logging out clears UPLOAD_URL with the session, so the app then talks to the baseURL resource's address.
    private StubServer base;

    @Before
    public void login() throws Exception {
        TestEnv.startServer();
        // Answers the requests made once logout has cleared UPLOAD_URL.
        base = StubServer.start(8089);
        TestEnv.login();
    }

    @After
    public void stopServers() {
        TestEnv.server.stop();
        base.stop();
    }

    @Test
    public void menuLogoutClosesTheSessionAndShowsTheLoggedOutMenu() {
        // The sync fills master, so its emptying below shows that logout cleared it.
        TestEnv.sync();
        String sessionId = new Sessions(TestEnv.app()).sessionId;
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Screens.menu(main, "Logout");
        ActivityLogout logout = Robolectric.buildActivity(ActivityLogout.class, Screens.next(main, ActivityLogout.class)).setup().get();
        // Waiting for the return to ActivityMain makes sure the logout has finished before the
        // checks.
        Intent toMain = Screens.next(logout, ActivityMain.class);

        assertEquals(sessionId, TestEnv.server.received("logout").get(0).get("sessionId"));
        assertTrue(logout.isFinishing());
        // Exactly one logged-out settings request reached the 8089 server.
        assertEquals(1, base.received("settingsOnLogout").size());
        Sessions sessions = new Sessions(TestEnv.app());
        assertNull(sessions.sessionId);
        assertNull(sessions.loginId);
        // The current version survives logout while the session ids do not.
        assertNotNull(sessions.currentVersion);
        assertEquals(0, Screens.rows("master"));
        // cats is refilled from the logged-out settings, while master stays empty.
        assertTrue(Screens.rows("cats") > 0);

        ActivityMain loggedOut = Robolectric.buildActivity(ActivityMain.class, toMain).setup().get();
        Screens.menu(loggedOut, "Login");
        Screens.next(loggedOut, ActivityLogin.class);
        // the logged-out launcher fetches the logged-out settings; its thread ends before the servers stop
        TestEnv.idleUntil(() -> "Y".equals(new Sessions(TestEnv.app()).isSynced));
    }

    @Test
    public void withoutAReplyTheUserIsToldAndTheSessionStays() {
        // Nothing answers on this address, so the logout request fails.
        new Sessions(TestEnv.app()).SavePreferences("UPLOAD_URL", "http://localhost:1/app?action=");
        ActivityLogout logout = Robolectric.buildActivity(ActivityLogout.class).setup().get();
        // The logout screen finishes itself on failure too.
        TestEnv.idleUntil(logout::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Logout failed"));
        assertNotNull(new Sessions(TestEnv.app()).sessionId);
        assertNull(shadowOf(logout).getNextStartedActivity());
    }
}
