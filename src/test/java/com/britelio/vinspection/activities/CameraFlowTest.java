/*
 * Drives the camera screens under Robolectric. setUp registers two cameras, id 0 facing back and
 * id 1 facing front, logs in and syncs against the TestEnv server, and clears the static
 * CameraUtil category and selfie fields a previous test may have set. Tests reach ActivityCamera
 * either along the app's own route, through the steps or the dashboard and then
 * ActivityPermissionsExtended, or directly through camera(), which fills CameraUtil first. fix
 * feeds a GPS fix to the location manager. row and count read the geolog table straight from the
 * mapper database file, and latest, idle and idleFor drive dialogs and the main looper. tearDown
 * destroys every controller that start made or a test added, then stops the server.
 */
package com.britelio.vinspection.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.britelio.TestEnv;
import com.britelio.cramat_lib.camera.CameraUtil;
import com.britelio.vinspection.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The camera, against the stand-in. Robolectric's ShadowCamera, ShadowLocationManager and
 * ShadowMediaRecorder stand in for the device: a back and a front camera, a GPS fix near Ludhiana.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraFlowTest {

    private final File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
    /**
     * Every activity controller a test builds through start or adds by hand, so tearDown can
     * pause, stop and destroy each one after the test.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestEnv.startServer();
        TestEnv.login();
        TestEnv.sync();
        // facing takes the id itself: 0 is Android's back-facing value and 1 its front-facing
        // value, which is why camera id 1 means the front camera below.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        // These CameraUtil fields are static and outlive a test, so they are reset before each
        // one.
        CameraUtil.isSelfie = "N";
        CameraUtil.categoryId = null;
        CameraUtil.category = null;
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        TestEnv.server.stop();
    }

    @Test
    public void casePicturesFromTheSteps() throws Exception {
        // Accuracy 10 is inside the accepted range, so pictures are allowed.
        fix(true, 10f);
        CameraUtil.masterId = "1001";
        CameraUtil.formId = "1";
        Intent stepsIntent = new Intent(TestEnv.app(), ActivityChildDashboard.class).putExtra("backpressEnabled", "Y")
                .putExtra("isFormStepRequired", "N").putExtra("isSignatureStepRequired", "N");
        ActivityController<ActivityChildDashboard> steps = Robolectric.buildActivity(ActivityChildDashboard.class, stepsIntent).setup();
        Button pictureStep = steps.get().findViewById(R.id.camera);
        // The Pictures step opens the permission screen first, not the camera.
        pictureStep.performClick();

        // the permissions the camera asks for; granted, the camera opens
        ActivityPermissionsExtended permissions = Robolectric.buildActivity(ActivityPermissionsExtended.class,
                shadowOf(steps.get()).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        shadowOf(TestEnv.app()).grantPermissions(request.requestedPermissions);
        // new int[4] holds four zeros, and 0 is PERMISSION_GRANTED, so all four permissions count
        // as granted.
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[4]);
        ActivityCamera camera = start(shadowOf(permissions).getNextStartedActivity());
        // Camera 0 is the back camera registered in setUp.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // one button per camera button of the case, the fix and the place on screen
        LinearLayout buttons = camera.findViewById(R.id.buttonsLayout);
        // For a case the single take-picture button stays hidden, and the layout holds one button
        // per camera button of the case instead.
        assertEquals(View.GONE, camera.findViewById(R.id.takePicture).getVisibility());
        assertEquals(3, buttons.getChildCount());
        assertEquals("Front", ((Button) buttons.getChildAt(1)).getText().toString());
        TestEnv.idleUntil(() -> text(camera, R.id.locationInfo).equals("Ludhiana"));
        // locationInfoTimer is in milliseconds: a lookup before the first fix, one after it
        assertTrue(TestEnv.server.received("locationInfo").size() <= 2);
        // The accuracy of the fix is shown as 10.0, matching fix(true, 10f).
        assertTrue(text(camera, R.id.gpsInfo).endsWith("± 10.0 meters"));

        // Child 1 is the Front button; tapping it takes and stores the shot at once.
        buttons.getChildAt(1).performClick();
        String[] row = row(CameraUtil.filename);
        assertTrue(CameraUtil.filename.startsWith("front_101_1001_") && CameraUtil.filename.endsWith(".jpg"));
        assertTrue(new File(pictures, CameraUtil.filename).exists());
        // The first eight columns of the stored row; status stays temp until the case is saved and
        // uploaded.
        assertEquals("1001|30.901|75.8573|10.0|Front|front|101|temp", String.join("|", Arrays.copyOf(row, 8)));
        // Captured time is a full date-time; the GPS time only has to start with a four-digit
        // year.
        assertTrue(row[8].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d") && row[9].matches("\\d{4}-.*"));
        // extraData is a JSON array whose first object records the provider of the fix, gps here.
        assertEquals("gps", new JSONArray(row[10]).getJSONObject(0).getString("locationProvider"));

        // the thumbnails: one per button, Front's is the picture
        LinearLayout thumbnails = camera.findViewById(R.id.thumbnailLayout);
        // Waits until there are two thumbnails and the first one no longer shows the placeholder
        // drawable, so the taken picture has been loaded.
        TestEnv.idleUntil(() -> thumbnails.getChildCount() == 2
                && shadowOf(((ImageView) thumbnails.getChildAt(0)).getDrawable()).getCreatedFromResId() != R.drawable.placeholder);

        // Rear too; back on the steps Pictures is ticked
        buttons.getChildAt(2).performClick();
        // Back finishes the camera; the steps controller is then cycled through restart so the
        // screen re-reads the stored shots and ticks Pictures.
        camera.onBackPressed();
        assertTrue(camera.isFinishing());
        steps.pause().stop().restart().start().resume();
        assertEquals("(\u2713)   Pictures", pictureStep.getText().toString());
        steps.pause().stop().destroy();
    }

    @Test
    public void categoryPictureGoesThroughCategoryAndFormToUpload() throws Exception {
        fix(true, 10f);
        // Permissions are granted before the dashboard opens, so the permission screen passes
        // straight on to the camera without asking.
        grantAll();
        ActivityController<ActivityDashboard> dashboard = Robolectric.buildActivity(ActivityDashboard.class).setup();
        TableLayout grid = dashboard.get().findViewById(R.id.tableLayoutCategories);
        ((TableRow) grid.getChildAt(0)).getChildAt(0).performClick(); // Vehicle Photo, a camera category
        ActivityPermissionsExtended permissions = Robolectric.buildActivity(ActivityPermissionsExtended.class,
                shadowOf(dashboard.get()).getNextStartedActivity()).setup().get();
        ActivityCamera camera = start(shadowOf(permissions).getNextStartedActivity());
        String masterId = CameraUtil.masterId;
        // The dashboard makes a fresh master id beginning with the login id 101 and an underscore.
        assertTrue(masterId.startsWith("101_"));

        LinearLayout buttons = camera.findViewById(R.id.buttonsLayout);
        // A category camera has one capture button of its own, the take-picture button, instead of
        // per-button entries.
        assertEquals(1, buttons.getChildCount());
        TestEnv.idleUntil(() -> text(camera, R.id.locationInfo).equals("Ludhiana"));
        camera.findViewById(R.id.takePicture).performClick();
        String imageName = CameraUtil.filename;
        assertEquals("temp", row(imageName)[7]);
        // The take-picture button hides while the category dialog is pending, so no second shot
        // can start.
        assertEquals(View.GONE, camera.findViewById(R.id.takePicture).getVisibility());

        // the categories of the place (Ludhiana), the chosen one stored on the shot
        AlertDialog categories = latest();
        assertEquals(2, categories.getListView().getCount());
        assertEquals("Inspection", categories.getListView().getItemAtPosition(1));
        // Selects position 1, Inspection, and confirms; idle runs the posted work so the row is
        // updated before it is read.
        categories.getListView().performItemClick(null, 1, 1);
        categories.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The choice is written onto the row: category Inspection with categoryId 5.
        assertEquals("Inspection|5", row(imageName)[4] + "|" + row(imageName)[5]);

        // the category's survey form; saved, the shot uploads and the dashboard shows again
        AlertDialog form = latest();
        assertTrue(form != categories && form.isShowing());
        // TestEnv.find fetches the EditText inside the survey form's window to fill in an answer.
        TestEnv.find(form.getWindow().getDecorView(), EditText.class).setText("12345");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Saving the form returns to the dashboard, finishes the camera and starts the upload of
        // that shot.
        assertEquals(ActivityDashboard.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
        assertTrue(camera.isFinishing());
        TestEnv.idleUntil(() -> !TestEnv.server.received("camera").isEmpty());
        assertEquals(imageName, TestEnv.server.received("camera").get(0).get("imageName"));
        assertEquals(masterId, TestEnv.server.received("camera").get(0).get("masterId"));
        dashboard.pause().stop().destroy();
    }

    @Test
    public void cancelledCategoryShotIsDropped() throws Exception {
        fix(true, 10f);
        ActivityCamera camera = camera("101_1", "4");
        assertEquals(1, ShadowCamera.getLastOpenedCameraId()); // category 4 takes the front camera
        camera.findViewById(R.id.takePicture).performClick();
        String imageName = CameraUtil.filename;
        assertTrue(new File(pictures, imageName).exists());

        // The negative button on the category dialog cancels the shot: the file and its row are
        // deleted and the take-picture button shows again.
        latest().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(new File(pictures, imageName).exists());
        // count matches with LIKE; an exact name contains no wildcard, so 0 means the row is gone.
        assertEquals(0, count(imageName));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.takePicture).getVisibility());
    }

    @Test
    public void noPictureOutOfAccuracyRangeOrWithoutLocation() throws Exception {
        // Accuracy 80 lies outside the 0 to 50 range named in the toast, so the capture is
        // refused.
        fix(true, 80f);
        ActivityCamera camera = camera("101_2", "1");
        TestEnv.idleUntil(() -> text(camera, R.id.gpsInfo).endsWith("± 80.0 meters"));
        camera.findViewById(R.id.takePicture).performClick();
        assertEquals("Keep the location accuracy between\u00a00.0 & 50.0", ShadowToast.getTextOfLatestToast());
        // "%" matches every imageName, so 0 means no geolog row was written at all.
        assertEquals(0, count("%"));
        assertEquals(null, ShadowDialog.getLatestDialog());

        // no location provider on: the camera asks to turn location on
        fix(false, 10f);
        // With GPS off and the network provider disabled by fix, the camera opens a dialog; its
        // positive button leads to location settings.
        ActivityCamera noGps = camera("101_3", "1");
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(noGps).getNextStartedActivity().getAction());
    }

    @Test
    public void videoRecordsUntilTappedOrTimeIsUp() throws Exception {
        fix(true, 10f);
        ActivityCamera camera = camera("1001", null); // a case: no dialog follows the video
        ToggleButton recording = camera.findViewById(R.id.recording);
        TextView timer = camera.findViewById(R.id.timer);
        View buttons = camera.findViewById(R.id.buttonsLayout);
        TestEnv.idleUntil(() -> text(camera, R.id.gpsInfo).endsWith("± 10.0 meters"));

        // first tap starts a recording into the pictures folder with the session's settings
        recording.performClick();
        String video = CameraUtil.filename;
        assertTrue(video.matches("video_101_1001_\\d+\\.mp4"));
        // Reads private fields by reflection along the chain cameraTakeVideo, cameraStoreVideo,
        // mediaRecorder; renaming any of them breaks this line.
        MediaRecorder recorder = (MediaRecorder) field(field(field(camera, "cameraTakeVideo"), "cameraStoreVideo"), "mediaRecorder");
        assertEquals(new File(pictures, video).toString(), shadowOf(recorder).getOutputPath());
        // The recorder writes to the pictures folder at 640x480, bit rate 1000000 and 30 frames
        // per second.
        assertEquals("640x480 1000000 30", shadowOf(recorder).getVideoWidth() + "x" + shadowOf(recorder).getVideoHeight() + " "
                + shadowOf(recorder).getVideoEncodingBitRate() + " " + shadowOf(recorder).getVideoFrameRate());
        assertEquals(View.GONE, buttons.getVisibility());
        // The toggle is disabled right after starting; after 6 seconds of looper time it is
        // enabled again, and 30 - 6 = 24 seconds remain on the timer.
        assertFalse(recording.isEnabled());
        idleFor(6);
        assertTrue(recording.isEnabled());
        assertEquals("seconds remaining: 24", timer.getText().toString());

        // second tap stops it: a "temp" row, the buttons back
        recording.performClick();
        // Stopping writes a temp row for the video and shows the capture buttons again.
        assertEquals("temp", row(video)[7]);
        assertEquals(View.VISIBLE, buttons.getVisibility());

        // the end of the time stops the next one
        recording.performClick();
        String second = CameraUtil.filename;
        // 31 seconds passes the 30-second limit, so the recording stops by itself with the timer
        // at 0 and a temp row written.
        idleFor(31);
        assertFalse(recording.isChecked());
        assertEquals("seconds remaining: 0", timer.getText().toString());
        assertEquals("temp", row(second)[7]);
    }

    @Test
    public void deniedPermissionsAskAgainOnce() throws Exception {
        // a reason to show for the last permission alone: the app explains before it asks again
        shadowOf(TestEnv.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        ActivityController<ActivityPermissionsExtended> explained = Robolectric.buildActivity(ActivityPermissionsExtended.class).setup();
        controllers.add(explained);
        // No permission request yet: the explanation dialog comes first, and only its positive
        // button makes the request.
        assertNull(shadowOf(explained.get()).getLastRequestedPermission());
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(shadowOf(explained.get()).getLastRequestedPermission());

        // asked before and no reason to show: the app's settings, and on return the camera once
        shadowOf(TestEnv.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        ActivityController<ActivityPermissionsExtended> controller = Robolectric.buildActivity(ActivityPermissionsExtended.class).setup();
        controllers.add(controller);
        ActivityPermissionsExtended permissions = controller.get();
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // With no rationale to show, the positive button sends the user to the app's details
        // settings instead of asking again.
        Intent settings = shadowOf(permissions).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Clears the started activities so the only intent left to check below is the one the
        // return from settings produces.
        shadowOf(TestEnv.app()).clearNextStartedActivities();
        controller.pause().stop();
        // Permissions are granted while the screen is stopped, as a user would grant them in
        // settings before coming back.
        grantAll();
        shadowOf(permissions).receiveResult(settings, Activity.RESULT_CANCELED, null);
        controller.restart().start().resume().postResume();
        // On return the camera starts exactly once: the next intent is ActivityCamera and none
        // follows it.
        assertEquals(ActivityCamera.class.getName(), shadowOf(permissions).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(permissions).getNextStartedActivity());
    }

    @Test
    public void aTapStopsTheRecordingWhenTheFixHasLeftTheRange() throws Exception {
        fix(true, 10f);
        ActivityCamera camera = camera("1001", null);
        ToggleButton recording = camera.findViewById(R.id.recording);
        TestEnv.idleUntil(() -> text(camera, R.id.gpsInfo).endsWith("± 10.0 meters"));
        recording.performClick();
        String video = CameraUtil.filename;
        idleFor(6);

        // The fix moves to 80, out of range, while the recording is running.
        fix(true, 80f);
        TestEnv.idleUntil(() -> text(camera, R.id.gpsInfo).endsWith("± 80.0 meters"));
        // The tap still stops the recording and keeps its temp row, even though a new capture
        // would be refused at this accuracy.
        recording.performClick();
        assertFalse(recording.isChecked());
        assertEquals("temp", row(video)[7]);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.buttonsLayout).getVisibility());
    }

    @Test
    public void pictureOnADeviceWithoutWifiOrMockLocationSetting() throws Exception {
        // like newer Android, Robolectric has no mock-location setting; a tablet may have no Wi-Fi at all
        shadowOf((ConnectivityManager) TestEnv.app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        fix(true, 10f);
        ActivityCamera camera = camera("1001", null);
        TestEnv.idleUntil(() -> text(camera, R.id.gpsInfo).endsWith("± 10.0 meters"));
        ((LinearLayout) camera.findViewById(R.id.buttonsLayout)).getChildAt(1).performClick();
        // With no mock-location setting the shot records N, and with no Wi-Fi it records an empty
        // wifi array.
        JSONObject extra = new JSONArray(row(CameraUtil.filename)[10]).getJSONObject(0);
        assertEquals("N", extra.getString("isMockSettingOn"));
        assertEquals(0, extra.getJSONArray("wifi").length());
    }

    // -- the device and the screens --

    /** GPS on or off; when on, a fix near Ludhiana with this accuracy. */
    private static void fix(boolean gpsOn, float accuracy) {
        LocationManager manager = (LocationManager) TestEnv.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        // The network provider is always off, so the GPS fix is the only location source the
        // camera can use.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        if (gpsOn) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(30.901);
            location.setLongitude(75.8573);
            location.setAccuracy(accuracy);
            // The fix carries the current time, and simulateLocation delivers it to the registered
            // listeners.
            location.setTime(System.currentTimeMillis());
            shadowOf(manager).simulateLocation(location);
        }
    }

    private static void grantAll() {
        shadowOf(TestEnv.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    /** The camera for a case or a dashboard category, as the dashboard sets CameraUtil up. */
    private ActivityCamera camera(String masterId, String categoryId) {
        // Grants everything first, so the camera opens without any permission prompt.
        grantAll();
        CameraUtil.masterId = masterId;
        // Category "4" turns selfie on, which makes the camera open the front camera, id 1.
        CameraUtil.isSelfie = "4".equals(categoryId) ? "Y" : "N";
        CameraUtil.categoryId = categoryId;
        CameraUtil.formId = "1";
        return start(new Intent(TestEnv.app(), ActivityCamera.class).putExtra("action", "vehiclePhoto").putExtra("backpressEnabled", "Y"));
    }

    private ActivityCamera start(Intent intent) {
        // Fails at once if the intent targets any screen other than the camera.
        assertEquals(ActivityCamera.class.getName(), intent.getComponent().getClassName());
        ActivityController<ActivityCamera> controller = Robolectric.buildActivity(ActivityCamera.class, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** masterId, lat, lon, accuracy, category, categoryId, loginId, status, captured, gps time, extraData. */
    private static String[] row(String imageName) {
        // Reads the single geolog row for this name; the ten-line assertion below fails if no row
        // exists.
        try (SQLiteDatabase db = db(); Cursor c = db.rawQuery("SELECT masterId, lat, lon, accuracy, category, categoryId, loginId,"
                + " status, capturedTimeStamp, gpsTimeStamp, extraData FROM geolog WHERE imageName=?", new String[]{imageName})) {
            assertTrue(c.moveToFirst());
            String[] row = new String[c.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = c.getString(i);
            }
            return row;
        }
    }

    private static int count(String imageName) {
        // The argument is a LIKE pattern: an exact name counts that row, and "%" counts every row.
        try (SQLiteDatabase db = db(); Cursor c = db.rawQuery("SELECT * FROM geolog WHERE imageName LIKE ?", new String[]{imageName})) {
            return c.getCount();
        }
    }

    private static SQLiteDatabase db() {
        // Opens the app's mapper database read-only, so these checks never write to it.
        return SQLiteDatabase.openDatabase(TestEnv.app().getDatabasePath("mapper").getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    private static String text(ActivityCamera camera, int id) {
        // String.valueOf turns null text into "null" rather than throwing, so the polled checks
        // keep waiting instead of failing.
        return String.valueOf(((TextView) camera.findViewById(id)).getText());
    }

    private static AlertDialog latest() {
        // The cast requires the latest dialog to be an androidx AlertDialog; the assertion fails
        // the test when no dialog has been shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    private static Object field(Object object, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the named field must be
        // declared there and not in a superclass.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    private static void idle() {
        // Runs every task already queued on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int seconds) {
        // Moves the looper clock forward and runs each delayed task that falls due, which is what
        // drives the recording timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
