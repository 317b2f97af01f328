package com.britelio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.britelio.cramat_lib.db.DBManage;
import com.britelio.cramat_lib.library.Sessions;
import com.britelio.cramat_lib.library.UserFunctions;
import com.britelio.cramat_lib.settings.Settings;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/** What the tests share: the server stand-in of stubs/, a logged-in session, waiting for the app's threads. */
public final class TestEnv {
    public static final String EMAIL = "inspector@example.com";
    public static final String PASSWORD = "inspect123";

    public static StubServer server;

    private TestEnv() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The stand-in on a free port; the session's UPLOAD_URL, which UserFunctions prefers, points the app at it. */
    public static StubServer startServer() throws IOException {
        server = StubServer.start(0);
        new Sessions(app()).SavePreferences("UPLOAD_URL", server.baseUrl());
        return server;
    }

    /** Logs the test user in as ActivityLogin does, and keeps what it stores. */
    public static void login() throws Exception {
        JSONObject login = new UserFunctions(app()).loginUser(EMAIL, PASSWORD).getJSONObject("login");
        Sessions sessions = new Sessions(app());
        sessions.SavePreferences("LOGIN_ID", login.getString("loginId"));
        sessions.SavePreferences("LOGIN_TYPE", login.getString("loginType"));
        sessions.SavePreferences("SESSION_ID", login.getString("sessionId"));
        sessions.SavePreferences("EMAIL_ID", login.getString("email"));
        sessions.SavePreferences("LANGUAGE", "en_US");
    }

    /** Syncs the settings for the session and waits for the graphics to land. */
    public static void sync() {
        new Settings(app()).fetchData();
        idleUntil(() -> !server.received("graphics").isEmpty());
    }

    /** Runs the main looper until done holds; fails after 15 s. */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Rows of the app's table that match where (null: all). */
    public static long rows(String table, String where) {
        DBManage db = new DBManage(app()).open();
        try {
            return DatabaseUtils.queryNumEntries(db.db, table, where);
        } finally {
            db.close();
        }
    }

    /** The first view of this type in the tree under view, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
