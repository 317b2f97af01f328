/*
 * Contrasts a requested reload with a plain fetch, after one login and sync. Reload Settings from
 * the menu goes through ActivityReloadSettings back to ActivityMain and ServiceSettings. It must
 * refill a table emptied by hand although the settings hash has not changed. A plain
 * Settings.fetchData with the same hash still sends the request but leaves the emptied table
 * empty.
 */
package com.britelio.cramat_lib.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.britelio.TestEnv;
import com.britelio.cramat_lib.library.Sessions;
import com.britelio.cramat_lib.services.ServiceSettings;
import com.britelio.cramat_lib.settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SettingsSyncTest {

    @Before
    public void loginAndSync() throws Exception {
        // Order matters: login goes to the stub only once UPLOAD_URL is saved, and sync needs the
        // session login stores.
        TestEnv.startServer();
        TestEnv.login();
        TestEnv.sync();
    }

    @After
    public void stopServer() {
        TestEnv.server.stop();
    }

    @Test
    public void menuReloadSettingsRebuildsTheTablesThoughTheHashIsUnchanged() {
        long cats = Screens.rows("cats");
        String hash = new Sessions(TestEnv.app()).hash;
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Screens.menu(main, "Reload Settings");
        ActivityReloadSettings reload = Robolectric.buildActivity(ActivityReloadSettings.class,
                Screens.next(main, ActivityReloadSettings.class)).setup().get();
        Robolectric.buildActivity(ActivityMain.class, Screens.next(reload, ActivityMain.class)).setup();
        // Emptied after ActivityMain opens but before the service runs, so any rows found later
        // come from this reload.
        Screens.clear("cats");
        // The count before the reload, so the wait below needs a new graphics request.
        int graphics = TestEnv.server.received("graphics").size();

        ServiceController<ServiceSettings> service = Robolectric.buildService(ServiceSettings.class, Screens.service(ServiceSettings.class));
        service.create().startCommand(0, 1);
        TestEnv.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf() && TestEnv.server.received("graphics").size() > graphics);
        assertEquals(cats, Screens.rows("cats"));
        Sessions sessions = new Sessions(TestEnv.app());
        assertEquals(hash, sessions.hash);
        assertEquals("Y", sessions.isSynced);
        // After the reload the on-request flag is back to "N".
        assertEquals("N", sessions.syncOnRequest);
    }

    @Test
    public void aPlainFetchWithAnUnchangedHashLeavesTheTablesAlone() {
        Screens.clear("cats");
        int fetches = TestEnv.server.received("settings").size();
        new Settings(TestEnv.app()).fetchData();
        // fetchData returns only after its request is made, since the count is checked at once.
        assertEquals(fetches + 1, TestEnv.server.received("settings").size());
        // An unchanged hash means the emptied table is not refilled.
        assertEquals(0, Screens.rows("cats"));
    }
}
