package com.britelio.vinspection.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.britelio.TestEnv;
import com.britelio.cramat_lib.activities.ActivityMain;
import com.britelio.cramat_lib.activities.ActivityWebview;
import com.britelio.cramat_lib.camera.CameraUtil;
import com.britelio.cramat_lib.dashboard.DashboardThread;
import com.britelio.cramat_lib.db.DBMaster;
import com.britelio.cramat_lib.library.Sessions;
import com.britelio.cramat_lib.settings.Settings;
import com.britelio.vinspection.R;
import com.britelio.vinspection.fcm.FirebaseMessagesExtended;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starting the app into the dashboard, its cases and category grid, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DashboardFlowTest {
    private static final List<String> CATEGORIES = List.of("Vehicle Photo", "Guidelines", "Documents", "Inspection");

    @Before
    public void setUp() throws Exception {
        TestEnv.startServer();
    }

    @After
    public void tearDown() {
        TestEnv.server.stop();
    }

    @Test
    public void newUserStartFetchesCategoriesAndOpensTheDashboard() {
        ActivityDashboard dashboard = launch();
        assertEquals(CATEGORIES, texts(dashboard.findViewById(R.id.tableLayoutCategories)));
        assertEquals(0, ((TableLayout) dashboard.findViewById(R.id.tableLayoutMaster)).getChildCount());
        assertTrue(ActivityDashboard.isActivityOpen);
    }

    @Test
    public void loggedInStartShowsMessageCasesWithCallButtonsAndCategories() throws Exception {
        TestEnv.login();
        // settings not synced yet, as just after login: the dashboard opens with nothing to draw
        ActivityDashboard unsynced = Robolectric.buildActivity(ActivityDashboard.class).setup().get();
        assertEquals(0, ((TableLayout) unsynced.findViewById(R.id.tableLayoutCategories)).getChildCount());
        TestEnv.sync();
        ActivityDashboard dashboard = launch();
        assertEquals("Welcome. Your cases for today are listed below.",
                ((TextView) dashboard.findViewById(R.id.dashboard_message)).getText().toString());
        TableLayout cases = dashboard.findViewById(R.id.tableLayoutMaster);
        assertEquals(List.of("PB02 CD 5678 - Simran Kaur", "Call Customer",
                "PB10 AB 1234 - Harpreet Singh", "Call Customer", "Call Requester"), texts(cases));
        assertEquals(CATEGORIES, texts(dashboard.findViewById(R.id.tableLayoutCategories)));

        ((TableRow) cases.getChildAt(4)).getChildAt(0).performClick();
        Intent dial = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9876500002", dial.getDataString());

        // a case whose form and signature steps are not required
        ((TableRow) cases.getChildAt(0)).getChildAt(0).performClick();
        Intent open = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ActivityChildDashboard.class.getName(), open.getComponent().getClassName());
        assertEquals("N", open.getStringExtra("isFormStepRequired"));
        assertEquals("N", open.getStringExtra("isSignatureStepRequired"));
        assertEquals("1002", CameraUtil.masterId);
    }

    @Test
    public void childCategoryShowsItsChildrenAndWebviewCategoryLoadsItsPage() {
        new Settings(TestEnv.app()).fetchData();
        ActivityDashboard dashboard = Robolectric.buildActivity(ActivityDashboard.class).setup().get();
        tap(dashboard, "Documents");
        Intent children = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ActivityDashboard.class.getName(), children.getComponent().getClassName());
        assertEquals("documents", children.getStringExtra("action"));
        assertTrue(dashboard.isFinishing());
        ActivityDashboard child = Robolectric.buildActivity(ActivityDashboard.class, children).setup().get();
        assertEquals(List.of("Registration Card", "Insurance Paper"), texts(child.findViewById(R.id.tableLayoutCategories)));

        tap(dashboard, "Inspection");
        Intent other = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ActivityChildDashboard.class.getName(), other.getComponent().getClassName());
        assertEquals("inspection", other.getStringExtra("action"));
        assertEquals("5", CameraUtil.categoryId);

        tap(dashboard, "Guidelines");
        Intent page = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ActivityWebview.class.getName(), page.getComponent().getClassName());
        ActivityWebview webview = Robolectric.buildActivity(ActivityWebview.class, page).setup().get();
        WebView view = webview.findViewById(R.id.webview);
        TestEnv.idleUntil(() -> shadowOf(view).getLastLoadedUrl() != null);
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("http://localhost:8089/app?action=guidelines&language="));
    }

    @Test
    public void pushRefreshesOnlyTheDashboardInFrontAndStopsWithIt() throws Exception {
        TestEnv.login();
        TestEnv.sync();
        ActivityController<ActivityDashboard> controller = Robolectric.buildActivity(ActivityDashboard.class).setup();
        controller.pause();
        assertFalse(ActivityDashboard.isActivityOpen);
        FirebaseMessagesExtended service = Robolectric.buildService(FirebaseMessagesExtended.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("type", "newCase").addData("id", "1003")
                .addData("name", "Pushed").addData("status", "on").addData("formId", "2")
                .addData("extras", "{\"mobile\":\"\",\"mobile2\":\"\",\"isFormStepRequired\":\"N\",\"isSignatureStepRequired\":\"N\"}")
                .addData("cameraButtons", "[]").build());
        TestEnv.idleUntil(() -> {
            DBMaster db = new DBMaster(TestEnv.app());
            db.open();
            try (Cursor cursor = db.getMasterRecordsById("1003")) {
                return cursor.moveToFirst();
            } finally {
                db.close();
            }
        });
        assertEquals(null, new Sessions(TestEnv.app()).refreshDashboard);

        controller.resume();
        assertTrue(ActivityDashboard.isActivityOpen);
        controller.pause().stop().destroy();
        new Sessions(TestEnv.app()).SavePreferences("REFRESH_DASHBOARD", "Y");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Y", new Sessions(TestEnv.app()).refreshDashboard);
    }

    @Test
    public void aCaseMissingAnExtraLeavesTheOtherCasesListed() throws Exception {
        TestEnv.login();
        TestEnv.sync();
        DBMaster db = new DBMaster(TestEnv.app());
        db.open();
        db.insertRecords(1003, "PB65 ZZ 0001 - Pushed Case", "on", "{\"mobile\":\"\"}", "2", "[]");
        db.close();
        ActivityDashboard dashboard = Robolectric.buildActivity(ActivityDashboard.class).setup().get();
        assertEquals(List.of("PB02 CD 5678 - Simran Kaur", "Call Customer", "PB10 AB 1234 - Harpreet Singh",
                "Call Customer", "Call Requester"), texts(dashboard.findViewById(R.id.tableLayoutMaster)));
    }

    @Test
    public void dashboardThreadStoppedInItsFirstWaitOpensNothing() throws Exception {
        new Sessions(TestEnv.app()).SavePreferences("IS_SYNCED", "Y");
        Activity splash = Robolectric.buildActivity(Activity.class).setup().get();
        new DashboardThread(splash).stopThread();
        for (int i = 0; i < 25; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** The launcher, run until DashboardThread opens the dashboard, which is then shown. */
    private static ActivityDashboard launch() {
        Intent intent = TestEnv.app().getPackageManager().getLaunchIntentForPackage(TestEnv.app().getPackageName());
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        TestEnv.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityDashboard.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        return Robolectric.buildActivity(ActivityDashboard.class, next).setup().get();
    }

    /** Taps the grid icon above the label name. */
    private static void tap(ActivityDashboard dashboard, String name) {
        TableLayout grid = dashboard.findViewById(R.id.tableLayoutCategories);
        for (int row = 1; row < grid.getChildCount(); row += 2) {
            TableRow labels = (TableRow) grid.getChildAt(row);
            for (int i = 0; i < labels.getChildCount(); i++) {
                if (name.equals(((TextView) labels.getChildAt(i)).getText().toString())) {
                    ImageButton icon = (ImageButton) ((TableRow) grid.getChildAt(row - 1)).getChildAt(i);
                    icon.performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no category " + name);
    }

    /** The texts of the table's text views and buttons, in order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
