package com.britelio.cramat_lib.activities;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import java.util.function.Supplier;

import com.britelio.TestEnv;
import com.britelio.cramat_lib.R;
import com.britelio.cramat_lib.db.DBCategory;
import com.google.android.material.navigation.NavigationView;

/** What the flow tests of this package share: the side menu, the next screen, table sizes. */
final class Screens {
    private Screens() {
    }

    /** Selects the side-menu item with this title, as a tap in the open drawer does. */
    static void menu(Activity activity, String title) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return;
            }
        }
        fail("no menu item " + title);
    }

    /** Waits for the activity to start the screen cls, and returns that intent. */
    static Intent next(Activity activity, Class<?> cls) {
        Intent[] found = new Intent[1];
        TestEnv.idleUntil(() -> (found[0] = find(shadowOf(activity)::getNextStartedActivity, cls)) != null);
        return found[0];
    }

    /** The intent that started the service cls; fails when none did. */
    static Intent service(Class<?> cls) {
        Intent intent = find(shadowOf(TestEnv.app())::getNextStartedService, cls);
        if (intent == null) {
            fail(cls.getSimpleName() + " was not started");
        }
        return intent;
    }

    private static Intent find(Supplier<Intent> next, Class<?> cls) {
        for (Intent intent = next.get(); intent != null; intent = next.get()) {
            if (cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    static long rows(String table) {
        return TestEnv.rows(table, null);
    }

    static void clear(String table) {
        DBCategory db = new DBCategory(TestEnv.app());
        db.open();
        db.db.delete(table, null, null);
        db.close();
    }
}
