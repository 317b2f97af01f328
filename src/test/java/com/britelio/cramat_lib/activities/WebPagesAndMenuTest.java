/*
 * Exercises ActivityTest's side menu, the web pages, push and upload notifications that lead into
 * them, the language screen and sharing. Each test starts the free-port stub server, and tests
 * that need a session also call TestEnv.login and sometimes TestEnv.sync. Menus are read through
 * titles and tapped with Screens.menu or opens. opens takes the next started activity at once, so
 * it fits only items that start their screen without delay. Page loads are awaited through load,
 * which polls the web view's last loaded URL. The web view client is then called by hand to act
 * out a finished page, a load error and link taps.
 */
package com.britelio.cramat_lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.britelio.TestEnv;
import com.britelio.cramat_lib.R;
import com.britelio.cramat_lib.library.Sessions;
import com.britelio.cramat_lib.library.Webview;
import com.britelio.cramat_lib.notification.NotificationUpload2;
import com.britelio.vinspection.activities.ActivityDashboard;
import com.britelio.vinspection.activities.ActivityTest;
import com.britelio.vinspection.fcm.FirebaseMessagesExtended;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The side menu, the web pages, notifications into them, language, share, the test screen. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesAndMenuTest {
    /**
     * Every page URL is expected to start with this fixed address; Robolectric's WebView only
     * records the URL, so nothing has to answer on it.
     */
    private static final String PAGE = "http://localhost:8089/app?action=";

    @Before
    public void setUp() throws Exception {
        TestEnv.startServer();
    }

    @After
    public void tearDown() {
        TestEnv.server.stop();
    }

    @Test
    public void loggedOutDrawerRowsOpenTheirScreensOnTheTestScreen() {
        // Marks the data as synced, so the menu rows open their screens instead of being held
        // back.
        new Sessions(TestEnv.app()).SavePreferences("IS_SYNCED", "Y");
        ActivityTest test = Robolectric.buildActivity(ActivityTest.class).setup().get();
        assertEquals("Processing.. Please Wait", ShadowToast.getTextOfLatestToast());
        // Logged out, the share button is gone and the diagnostic upload button takes space but is
        // not shown.
        assertEquals(View.GONE, test.findViewById(R.id.share_button).getVisibility());
        assertEquals(View.INVISIBLE, test.findViewById(R.id.upload_diagnostic_data).getVisibility());
        // The logged-out drawer has these six rows in this order.
        assertEquals(List.of("Home", "Login", "Register", "Forgot Password", "Reload Settings", "Language"), titles(test));
        opens(test, "Home", ActivityDashboard.class);
        opens(test, "Login", ActivityLogin.class);
        opens(test, "Register", ActivityRegister.class);
        opens(test, "Forgot Password", ActivityForgotPassword.class);
        opens(test, "Reload Settings", ActivityReloadSettings.class);
        opens(test, "Language", ActivityLanguage.class);
    }

    @Test
    public void loggedInDrawerShowsServerMenuEmailVersionAndShare() throws Exception {
        TestEnv.login();
        ActivityTest beforeSync = Robolectric.buildActivity(ActivityTest.class).setup().get();
        // Logged in but not yet synced, the drawer offers only these two rows.
        assertEquals(List.of("Reload Settings", "Logout"), titles(beforeSync));
        Screens.menu(beforeSync, "Reload Settings");
        // Before any sync, Reload Settings shows a toast.
        assertEquals("Syncing is in progress", ShadowToast.getTextOfLatestToast());

        TestEnv.sync();
        new Sessions(TestEnv.app()).SavePreferences("IS_SYNCED", "N"); // a reload under way
        ActivityTest syncing = Robolectric.buildActivity(ActivityTest.class).setup().get();
        // While IS_SYNCED is "N", Home is blocked with a toast and starts nothing.
        Screens.menu(syncing, "Home");
        assertEquals("Please wait... data syncing is in progress", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(syncing).getNextStartedActivity());

        new Sessions(TestEnv.app()).SavePreferences("IS_SYNCED", "Y");
        ActivityTest test = Robolectric.buildActivity(ActivityTest.class).setup().get();
        NavigationView navigation = test.findViewById(R.id.navigation_view);
        // The drawer header shows the logged-in email.
        assertEquals(TestEnv.EMAIL, ((TextView) navigation.getHeaderView(0).findViewById(R.id.tv_email)).getText().toString());
        // The same version name 1.0 is also sent with every page.
        assertEquals("Version:1.0", ((TextView) test.findViewById(R.id.current_version)).getText().toString());
        assertEquals(List.of("Home", "Pending Uploads", "Reload Settings", "Language", "Helpdesk", "Logout"), titles(test));
        opens(test, "Home", ActivityDashboard.class);
        opens(test, "Pending Uploads", ActivityPendingUploads.class);
        opens(test, "Reload Settings", ActivityReloadSettings.class);
        opens(test, "Language", ActivityLanguage.class);
        // Helpdesk reuses ActivityWebview, choosing the page by the "action" extra.
        assertEquals("helpdesk", opens(test, "Helpdesk", ActivityWebview.class).getStringExtra("action"));
        opens(test, "Logout", ActivityLogout.class);

        test.findViewById(R.id.share_button).performClick();
        // Share goes through a chooser, and the real share intent is wrapped in its EXTRA_INTENT.
        Intent chooser = shadowOf(test).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Inspect vehicles with the VInspection app.", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pagesLoadWithTheSessionAndTheirLinksOpenScreens() throws Exception {
        TestEnv.login();
        Sessions sessions = new Sessions(TestEnv.app());
        Activity page = null;
        // Both pages are checked alike; page keeps the last one, ActivityForgotPassword, for the
        // client checks below.
        for (Class<? extends Activity> cls : List.of(ActivityRegister.class, ActivityForgotPassword.class)) {
            page = Robolectric.buildActivity(cls).setup().get();
            String url = load(page);
            String key = cls == ActivityRegister.class ? "register" : "forgotPassword";
            // Page URLs are PAGE, then the action key, then the session language, e.g. PAGE +
            // "register&language=en_US&".
            assertTrue(url, url.startsWith(PAGE + key + "&language=en_US&"));
            // Joining the URL and its cookies lets each value below pass whether it is sent in the
            // query or as a cookie.
            String sent = url + "; " + CookieManager.getInstance().getCookie(url);
            for (String value : new String[]{"loginId=101", "sessionId=" + sessions.sessionId, "versionName=1.0",
                    "packageName=com.britelio.vinspection"}) {
                assertTrue(sent, sent.contains(value));
            }
        }

        WebView view = page.findViewById(R.id.webview);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The web view stays hidden until the page has finished.
        assertEquals(View.GONE, view.getVisibility());
        // Called by hand, as Robolectric loads nothing; finishing shows the view and closes the
        // progress dialog.
        client.onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        assertEquals(View.VISIBLE, view.getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Each intent: link maps to the screen it should start.
        Object[][] links = {{"intent:activityDashboard", ActivityDashboard.class}, {"intent:activityLogin", ActivityLogin.class},
                {"intent:activityMain", ActivityMain.class}, {"intent:activityReloadSettings", ActivityReloadSettings.class}};
        for (Object[] link : links) {
            // true means the client handled the link itself instead of loading it.
            assertTrue(client.shouldOverrideUrlLoading(view, (String) link[0]));
            assertEquals(((Class<?>) link[1]).getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        }
        // A tel: link opens the dialer.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:9876500001"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(page).getNextStartedActivity().getAction());
        // An ordinary page URL returns false, so the web view loads it.
        assertFalse(client.shouldOverrideUrlLoading(view, PAGE + "helpdesk"));
    }

    @Test
    public void withoutNetworkTheNoNetworkLayerShowsAndReloadLoadsAgain() {
        ActivityForgotPassword page = Robolectric.buildActivity(ActivityForgotPassword.class).setup().get();
        WebView view = page.findViewById(R.id.webview);
        load(page);
        // Remembered so a later reload can be seen as a new client being set.
        WebViewClient first = shadowOf(view).getWebViewClient();
        ConnectivityManager connectivity = (ConnectivityManager) TestEnv.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept to bring the network back later.
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Webview.tv is static, so it is reset to make the wait below see a newly made layer.
        Webview.tv = null;
        page.findViewById(R.id.reload).performClick();
        TestEnv.idleUntil(() -> Webview.tv != null);
        // The no-network layer is placed in add_layout, over the hidden web view.
        assertSame(page.findViewById(R.id.add_layout), Webview.tv.getParent());
        assertEquals(View.VISIBLE, Webview.tv.getVisibility());
        assertTrue(Webview.tv.getText().toString().startsWith("No network"));
        assertEquals(View.GONE, view.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(connected);
        TextView layer = Webview.tv;
        page.findViewById(R.id.reload).performClick();
        // A reload with network sets a new WebViewClient, which is what the wait looks for.
        TestEnv.idleUntil(() -> shadowOf(view).getWebViewClient() != first);
        assertEquals(View.GONE, layer.getVisibility());
        // The old layer is hidden and the progress dialog is back.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // a page that fails to load shows the layer as well
        shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", PAGE);
        assertNotSame(layer, Webview.tv);
        assertEquals(View.VISIBLE, Webview.tv.getVisibility());
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void pushAndUploadNotificationsOpenTheirPages() throws Exception {
        TestEnv.login();
        TestEnv.sync();
        // The service is created directly and fed a message by hand.
        FirebaseMessagesExtended service = Robolectric.buildService(FirebaseMessagesExtended.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("type", "notification").addData("message", "Circular")
                .addData("url", "http://example.com/c?id=1").addData("notifyInApp", "Y").build());
        NotificationManager manager = (NotificationManager) TestEnv.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The message must produce exactly one notification.
        TestEnv.idleUntil(() -> shadowOf(manager).getAllNotifications().size() == 1);
        // The saved intent inside the notification's PendingIntent is what a tap would send.
        Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        ActivityDashboard dashboard = Robolectric.buildActivity(ActivityDashboard.class, tap).setup().get();
        // The dashboard forwards the tap to ActivityWebview.
        Intent push = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ActivityWebview.class.getName(), push.getComponent().getClassName());
        String url = load(Robolectric.buildActivity(ActivityWebview.class, push).setup().get());
        assertTrue(url, url.startsWith(PAGE + "notification&language=en_US&notifyUrl=" + Uri.encode("http://example.com/c?id=1") + "&"));

        // Posts an upload notification with id 107, read back by that id below.
        new NotificationUpload2(TestEnv.app()).process("107", "Received 1_1001_a.jpg");
        Intent upload = shadowOf(shadowOf(manager).getNotification(107).contentIntent).getSavedIntent();
        url = load(Robolectric.buildActivity(ActivityWebview.class, upload).setup().get());
        // An upload notification sends an empty notifyUrl and its own id as notifyId.
        assertTrue(url, url.startsWith(PAGE + "notification&language=en_US&notifyUrl=&notifyId=107"));
    }

    @Test
    public void punjabiSwitchesTheLocaleAndResyncsInItAndEnglishSwitchesBack() {
        Intent next = choose(Robolectric.buildActivity(ActivityLanguage.class).setup().get(), R.id.punjabi);
        // Choosing Punjabi stores "pa" and switches the default locale at once.
        assertEquals("pa", new Sessions(TestEnv.app()).language);
        assertEquals("pa", Locale.getDefault().getLanguage());
        ActivityReloadSettings reload = Robolectric.buildActivity(ActivityReloadSettings.class, next).setup().get();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, Screens.next(reload, ActivityMain.class)).setup().get();
        // Strings now resolve from the Punjabi resources.
        assertEquals("ਮੀਨੂ ਖੋਲ੍ਹੋ", main.getString(R.string.drawer_open));
        Screens.next(main, ActivityDashboard.class);
        // The first settings request of this test carried the new language.
        assertEquals("pa", TestEnv.server.received("settings").get(0).get("language"));

        choose(Robolectric.buildActivity(ActivityLanguage.class).setup().get(), R.id.english);
        assertEquals("en", new Sessions(TestEnv.app()).language);
        // A screen built after choosing English reads the English string again.
        assertEquals("Open menu", Robolectric.buildActivity(ActivityTest.class).setup().get().getString(R.string.drawer_open));
    }

    /** Picks the language and saves it; returns the screen that opens next. */
    private static Intent choose(ActivityLanguage language, int id) {
        ((RadioGroup) language.findViewById(R.id.radio_language)).check(id);
        // Saving finishes the language screen and starts ActivityReloadSettings.
        language.findViewById(R.id.edit_language).performClick();
        assertTrue(language.isFinishing());
        return Screens.next(language, ActivityReloadSettings.class);
    }

    /** Waits for the page's web view to load, and returns its url. */
    private static String load(Activity page) {
        WebView view = page.findViewById(R.id.webview);
        // Polls until the page has loaded any URL.
        TestEnv.idleUntil(() -> shadowOf(view).getLastLoadedUrl() != null);
        return shadowOf(view).getLastLoadedUrl();
    }

    private static Intent opens(Activity activity, String title, Class<?> cls) {
        Screens.menu(activity, title);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The title is the assertion's message, so a failure names the menu row.
        assertEquals(title, cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Titles in drawer order, as the list assertions compare them.
     */
    private static List<String> titles(Activity activity) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }
}
