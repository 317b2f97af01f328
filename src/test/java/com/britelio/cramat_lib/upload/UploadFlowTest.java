/*
 * Runs the upload path end to end under Robolectric against the server that TestEnv starts. Each
 * test seeds files in the external pictures folder, with geolog rows through picture and row, and
 * then drives a screen or ServiceUpload. It waits with TestEnv.idleUntil and checks geolog
 * statuses and what the server received. setUp starts the server, logs in and syncs before every
 * test, and tearDown stops the server. row stores the static CameraUtil.masterId on every row it
 * writes, so each test sets masterId before seeding. uploading treats any live thread of a class
 * nested in Upload as an upload still running.
 */
package com.britelio.cramat_lib.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.britelio.TestEnv;
import com.britelio.cramat_lib.R;
import com.britelio.cramat_lib.activities.ActivityPendingUploads;
import com.britelio.cramat_lib.camera.CameraUtil;
import com.britelio.cramat_lib.db.DBFormData;
import com.britelio.cramat_lib.db.DBGeolog;
import com.britelio.cramat_lib.library.Sessions;
import com.britelio.cramat_lib.services.ServiceUpload;
import com.britelio.vinspection.activities.ActivityChildDashboard;
import com.britelio.vinspection.activities.ActivityTest;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** Uploading pending pictures and videos, the pending list, the diagnostic upload. */
@RunWith(RobolectricTestRunner.class)
public class UploadFlowTest {

    /**
     * The folder the camera files live in; every seeded file and every byte comparison below
     * resolves names against it.
     */
    private final File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);

    @Before
    public void setUp() throws Exception {
        // Creates the folder first, so the FileOutputStream in picture and the Files.write of the
        // video don't fail on a missing directory.
        pictures.mkdirs();
        TestEnv.startServer();
        TestEnv.login();
        TestEnv.sync();
    }

    @After
    public void tearDown() {
        TestEnv.server.stop();
    }

    @Test
    public void savedCaseUploadsPicturesVideoAndAnswers() throws Exception {
        // Set before seeding, because row copies this static onto each geolog row, tying all three
        // files to case 1002.
        CameraUtil.masterId = "1002";
        String[] names = {picture("chassis_101_1002_a.jpg", "temp", "[{\"isMock\":\"false\"}]"),
                picture("odometer_101_1002_b.jpg", "temp", "[{\"isMock\":\"false\"}]"), "video_101_1002_c.mp4"};
        // The video gets a few raw bytes instead of a bitmap and its geolog row directly through
        // row, so the upload handles a non-JPEG file of known content.
        Files.write(new File(pictures, names[2]).toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        row(names[2], "temp", "[]");
        DBFormData form = new DBFormData(TestEnv.app());
        form.open();
        // A pending answer row for the same case; the save must carry its value 12345 with one of
        // the three uploads and clear the pending status.
        form.insertFormData("1002", "7", "{\"editText\":[{\"id\":11,\"value\":\"12345\"}]}", "pending");
        form.close();

        Intent intent = new Intent(TestEnv.app(), ActivityChildDashboard.class)
                .putExtra("isFormStepRequired", "N").putExtra("isSignatureStepRequired", "N");
        ActivityChildDashboard activity = Robolectric.buildActivity(ActivityChildDashboard.class, intent).setup().get();
        // With the form and signature steps switched off by the "N" extras, Save goes straight to
        // uploading the case's temp rows.
        activity.findViewById(R.id.save).performClick();

        // Polls until all three rows read uploaded; a hang here means at least one row never left
        // temp.
        TestEnv.idleUntil(() -> count("status='uploaded'") == 3);
        List<Map<String, String>> sent = TestEnv.server.received("camera");
        assertEquals(3, sent.size());
        // Each file the server stored must match the local file byte for byte, so multipart
        // content arrives intact for JPEG and video alike.
        for (String name : names) {
            assertArrayEquals(Files.readAllBytes(new File(pictures, name).toPath()),
                    Files.readAllBytes(TestEnv.server.storedFile(name).toPath()));
        }
        for (Map<String, String> fields : sent) {
            assertEquals("1002", fields.get("masterId"));
            // 3 on every record: the case's captured count includes the video along with both
            // pictures.
            assertEquals("3", fields.get("totalPicsCaptured"));
        }
        // the answers went with one record and are no longer pending
        assertEquals(1, sent.stream().filter(f -> String.valueOf(f.get("extraData")).contains("12345")).count());
        assertEquals(0, TestEnv.rows("form_data", "status='pending'"));

        List<Notification> shown = shadowOf((NotificationManager) TestEnv.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // One notification per uploaded record, three in total.
        assertEquals(3, shown.size());
        assertTrue(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Received "));
    }

    @Test
    public void unreachableServerLeavesRowsPendingForTheNextRun() throws Exception {
        CameraUtil.masterId = "1001";
        picture("1_1001_a.jpg", "pending", "[]");
        // extraData that is no JSON array can't go in the multipart upload: the form upload takes it
        picture("2_1001_b.jpg", "pending", "legacy text");
        // Takes a free port and closes the socket at once, so the upload URL below points at a
        // port with no listener and every request fails to connect.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        new Sessions(TestEnv.app()).SavePreferences("UPLOAD_URL", "http://localhost:" + port + "/app?action=");

        runUploadService();
        // After the failed run both rows are still pending: a connection failure neither marks nor
        // drops them.
        assertEquals(2, count("status='pending'"));

        new Sessions(TestEnv.app()).SavePreferences("UPLOAD_URL", TestEnv.server.baseUrl());
        // A second run against the working URL sends both rows and marks them uploaded.
        runUploadService();
        assertEquals(2, count("status='uploaded'"));
        // The legacy-text row must arrive as a plain form post, with extraData unchanged and the
        // picture name under "file".
        Map<String, String> form = TestEnv.server.received("camera").stream()
                .filter(f -> "legacy text".equals(f.get("extraData"))).findFirst().get();
        assertEquals("2_1001_b.jpg", form.get("file"));
        assertNotNull(TestEnv.server.storedFile("2_1001_b.jpg"));
    }

    @Test
    public void pendingUploadsPagesAndRefreshUploads() throws Exception {
        CameraUtil.masterId = "1001";
        // Twelve pending rows, named 10 to 21 so each name is distinct, which is more than one
        // page of ten.
        for (int i = 0; i < 12; i++) {
            picture("1_1001_" + (10 + i) + ".jpg", "pending", "[]");
        }
        ActivityTest home = Robolectric.buildActivity(ActivityTest.class).setup().get();
        Menu menu = ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu();
        // Finds the drawer item by its title and fires it as a tap would; the activity it starts
        // is taken from the shadow below.
        for (int i = 0; i < menu.size(); i++) {
            if ("Pending Uploads".contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityPendingUploads.class.getName(), next.getComponent().getClassName());
        ActivityPendingUploads activity = Robolectric.buildActivity(ActivityPendingUploads.class, next).setup().get();
        ListView list = activity.findViewById(R.id.list);

        // Page one holds 10 of the 12 rows, and next shows the remaining 2 with the page toast.
        showsRows(list, 10);
        assertEquals("Pending uploads", ((TextView) activity.findViewById(R.id.heading)).getText().toString());
        activity.findViewById(R.id.next).performClick();
        showsRows(list, 2);
        assertEquals("Showing page-2 of 2", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.prev).performClick();
        showsRows(list, 10);
        activity.findViewById(R.id.next).performClick();

        // the session's uploadLimit 10 lets one run send 10 rows; the next refresh, back on the one
        // page left, sends the rest
        activity.findViewById(R.id.refresh).performClick();
        // Waits for the Upload threads of this refresh to end before counting what is left.
        TestEnv.idleUntil(() -> !uploading());
        assertEquals(2, count("status='pending'"));
        activity.findViewById(R.id.refresh).performClick();
        // The second refresh reloads the list with the 2 rows still pending and uploads them.
        showsRows(list, 2);
        TestEnv.idleUntil(() -> !uploading());
        activity.findViewById(R.id.refresh).performClick();
        // All twelve rows reached the server over the runs: 10 in the first and 2 in the second.
        assertEquals(12, TestEnv.server.received("camera").size());
        assertEquals("No pending uploads", ((TextView) activity.findViewById(R.id.noRecords)).getText().toString());
    }

    @Test
    public void drawerFooterUploadsTheDatabase() throws Exception {
        ActivityTest activity = Robolectric.buildActivity(ActivityTest.class).setup().get();
        ((DrawerLayout) activity.findViewById(R.id.drawer)).openDrawer(GravityCompat.START, false);
        // The footer button sends the app's database; a toast shows at once and another when the
        // upload ends.
        activity.findViewById(R.id.upload_diagnostic_data).performClick();
        assertEquals("Processing Request", ShadowToast.getTextOfLatestToast());

        TestEnv.idleUntil(() -> "Diagnostic data uploaded".equals(ShadowToast.getTextOfLatestToast()));
        // loginId 101 is the user TestEnv.login signed in.
        assertEquals("101", TestEnv.server.received("dbRecall").get(0).get("loginId"));
        byte[] db = Files.readAllBytes(TestEnv.server.storedFile("mapper").toPath());
        // The first 15 bytes of a SQLite database file spell this header, so the stored upload is
        // the raw database file.
        assertEquals("SQLite format 3", new String(db, 0, 15));
    }

    /** The list shows n rows, each with its thumbnail: the 40x30 picture, inside the 100x100 bounds. */
    private static void showsRows(ListView list, int n) {
        // Waits until the adapter exists and holds n rows, since the list may fill after the click
        // has returned.
        TestEnv.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == n);
        for (int i = 0; i < n; i++) {
            ImageView image = list.getAdapter().getView(i, null, list).findViewById(R.id.listImage);
            // Width 40 is the bitmap size picture writes, so the thumbnail is shown at full size,
            // not scaled.
            assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        }
    }

    /** Runs ServiceUpload as the alarm starts it, and waits for its Upload to end. */
    private static void runUploadService() {
        // Creates the service and delivers one start command with flags 0 and start id 1, then
        // waits for its upload threads.
        Robolectric.buildService(ServiceUpload.class).create().startCommand(0, 1);
        TestEnv.idleUntil(() -> !uploading());
    }

    private static boolean uploading() {
        // Scans every live thread: a class name beginning with Upload followed by '$' marks a
        // nested Upload type, so true means some upload work is still running.
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getClass().getName().startsWith(Upload.class.getName() + "$"));
    }

    /** A picture in the pictures folder with its geolog row, as the camera stores them. */
    private String picture(String name, String status, String extraData) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(pictures, name))) {
            // A 40x30 JPEG at quality 90; its width is what showsRows checks later.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        row(name, status, extraData);
        return name;
    }

    private void row(String name, String status, String extraData) {
        DBGeolog db = new DBGeolog(TestEnv.app());
        db.open();
        // Coordinates, accuracy, login 101 and timestamps are fixed; only the master id, name,
        // status and extraData vary between tests.
        db.insertRecord(CameraUtil.masterId, "30.7", "76.7", "5.0", "300.0", name, "Front", "1", "", "101",
                "s", "2024-05-01 10:00:00", "2024-05-01 10:00:00", status, 0, extraData);
        db.close();
    }

    private static long count(String where) {
        // The where clause is passed through raw, so callers write SQL such as status='uploaded'.
        return TestEnv.rows("geolog", where);
    }

}
