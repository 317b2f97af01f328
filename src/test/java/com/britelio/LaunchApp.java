package com.britelio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/**
 * Starts the app as a new user would: the server stand-in of stubs/ on the port of the baseURL
 * resource, then the launcher activity, run until the screen it opens, whose views are printed.
 * Run with: mvn -q test -Dtest=LaunchApp (Surefire's default includes leave it out of the suite).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        StubServer server = StubServer.start(8089);
        try {
            Intent intent = TestEnv.app().getPackageManager().getLaunchIntentForPackage(TestEnv.app().getPackageName());
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            System.out.println("== started " + activity.getClass().getName());
            Intent[] next = new Intent[1];
            TestEnv.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
            Activity screen = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
            TestEnv.idleUntil(() -> true);
            System.out.println("== it opened " + screen.getClass().getName() + ", which shows:");
            print(screen.getWindow().getDecorView(), "");
        } finally {
            server.stop();
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
