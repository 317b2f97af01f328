/*
 * Drives ActivityChildDashboard under Robolectric through every step of a case, against the local
 * server that TestEnv starts in setUp. The steps are opening it from ActivityDashboard, camera,
 * view pictures, survey form, signature, and save with upload. CameraUtil.masterId, formId and
 * categoryId are static fields shared with the app: tests set or clear them before building the
 * activity, and later queries read masterId back. Assertions check views, dialogs found through
 * Robolectric's latest-dialog shadow, files in the pictures directory, and rows in the app's
 * "mapper" database, which the helpers open read-only. Each click idles the main looper so posted
 * work and dialogs exist before the next assertion.
 */
package com.britelio.cramat_lib.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.britelio.TestEnv;
import com.britelio.cramat_lib.camera.CameraButtons;
import com.britelio.cramat_lib.camera.CameraUtil;
import com.britelio.cramat_lib.db.DBGeolog;
import com.britelio.cramat_lib.db.DBMaster;
import com.britelio.cramat_lib.form.FormSpinner_v2;
import com.britelio.vinspection.R;
import com.britelio.vinspection.activities.ActivityChildDashboard;
import com.britelio.vinspection.activities.ActivityDashboard;
import com.britelio.vinspection.activities.ActivityPermissionsExtended;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The steps of a case on ActivityChildDashboard, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CaseStepsTest {

    /**
     * Kept beside the activity so the camera step can pause and stop it, then restart and resume
     * it, as when returning from another activity.
     */
    private ActivityController<ActivityChildDashboard> controller;
    private ActivityChildDashboard activity;
    /**
     * Directory where takePictures writes its JPEGs and where the signature PNG is looked for
     * after saving.
     */
    private final File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);

    @Before
    public void setUp() throws Exception {
        TestEnv.startServer();
        TestEnv.login();
        TestEnv.sync();
        // categoryId is static, so a value set during one test would otherwise carry into the
        // next.
        CameraUtil.categoryId = null;
    }

    @After
    public void tearDown() {
        // Each test gets a fresh server from setUp, so the recorded requests start empty.
        TestEnv.server.stop();
    }

    @Test
    public void caseFromDashboardThroughSaveAndUpload() throws Exception {
        // first a category with its own form 2 is opened and left: Documents, then Registration Card
        ActivityDashboard documents = Robolectric.buildActivity(ActivityDashboard.class,
                new Intent().putExtra("action", "documents")).setup().get();
        // Clicking the first cell opens a category with form 2, so the survey-form step further
        // down checks that the case still shows its own form 1.
        TableLayout grid = documents.findViewById(R.id.tableLayoutCategories);
        ((TableRow) grid.getChildAt(0)).getChildAt(0).performClick();

        // the dashboard's case button opens the case
        ActivityDashboard dashboard = Robolectric.buildActivity(ActivityDashboard.class).setup().get();
        TableLayout cases = dashboard.findViewById(R.id.tableLayoutMaster);
        // Every row whose button text starts with the prefix is clicked; getNextStartedActivity
        // below then takes the first intent started.
        for (int i = 0; i < cases.getChildCount(); i++) {
            View button = ((TableRow) cases.getChildAt(i)).getChildAt(0);
            if (((Button) button).getText().toString().startsWith("PB10"))
                button.performClick();
        }
        // The intent is captured rather than followed, so its extras can be checked and then used
        // to build the child activity directly.
        Intent caseIntent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ActivityChildDashboard.class.getName(), caseIntent.getComponent().getClassName());
        assertEquals("Y", caseIntent.getStringExtra("isFormStepRequired"));
        assertEquals("Y", caseIntent.getStringExtra("isSignatureStepRequired"));
        controller = Robolectric.buildActivity(ActivityChildDashboard.class, caseIntent).setup();
        activity = controller.get();
        // Read after setup because the activity fills the static masterId; every database check
        // below filters on it.
        String masterId = CameraUtil.masterId;

        // no pictures yet: view pictures says so, Save is hidden
        click(R.id.view_pictures);
        assertTrue(dialogText().contains("No pictures"));
        latest().dismiss();
        // Save stays hidden until the required steps are done.
        assertEquals(View.GONE, activity.findViewById(R.id.save).getVisibility());

        // the camera step, then the case's pictures as the camera stores them
        click(R.id.camera);
        // The camera button first opens the permissions activity; the pictures it would produce
        // are written by takePictures instead.
        assertEquals(ActivityPermissionsExtended.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Stopping before the files and rows exist and resuming afterwards makes the activity
        // refresh its step marks on resume, as when coming back from the camera.
        controller.pause().stop();
        int total = takePictures(masterId);
        controller.restart().resume();
        idle();
        assertTrue(text(R.id.camera).startsWith("(\u2713)"));

        // view pictures: one thumbnail row per picture
        click(R.id.view_pictures);
        ListView list = TestEnv.find(latest().getWindow().getDecorView(), ListView.class);
        // One adapter row per picture, matched against the count takePictures returned.
        assertEquals(total, list.getAdapter().getCount());
        ImageView thumbnail = list.getChildAt(0).findViewById(R.id.listImage);
        // A non-null bitmap shows the JPEG written to disk was read back for the thumbnail.
        assertNotNull(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
        latest().dismiss();

        // survey form, right the first time: the case's own form 1
        click(R.id.survey_form);
        AlertDialog form = latest();
        // The checkbox is part of form 1; fillForm also needs its text field and spinner.
        assertNotNull(TestEnv.find(form.getWindow().getDecorView(), CheckBox.class));
        fillForm(form, "12345");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(form.isShowing());
        // formRow returns json at index 0 and status at index 1.
        assertEquals("pending", formRow(masterId)[1]);
        assertTrue(text(R.id.survey_form).startsWith("(\u2713)"));

        // signature: draw, save
        click(R.id.signature);
        sign(latest());
        idle();
        // Exactly one matching file shows the signature was saved once.
        String[] signature = pictures.list((d, n) -> n.startsWith("signature_") && n.endsWith(".png"));
        assertEquals(1, signature.length);
        assertTrue(text(R.id.signature).startsWith("(\u2713)"));
        // The signature also gets a geolog row by its file name, which is why the counts after
        // saving are total + 1.
        assertEquals(1, count("SELECT * FROM geolog WHERE imageName=?", signature[0]));

        // save: status, pending rows, upload, back to the dashboard
        assertEquals(View.VISIBLE, activity.findViewById(R.id.save).getVisibility());
        click(R.id.save);
        // Saving marks the master row under_process and moves the temp rows written by
        // takePictures to pending.
        assertEquals(1, count("SELECT * FROM master WHERE id=? AND status='under_process'", masterId));
        // pending, or already uploaded by the upload thread
        assertEquals(total + 1, count("SELECT * FROM geolog WHERE masterId=? AND status IN ('pending','uploaded')", masterId));
        assertEquals(ActivityDashboard.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The upload runs on another thread, so a single idle is not enough; this waits until
        // every row of the case is uploaded.
        TestEnv.idleUntil(() -> count("SELECT * FROM geolog WHERE masterId=? AND status='uploaded'", masterId) == total + 1);
        // One camera request per picture plus one for the signature; the first request carries the
        // case id.
        assertEquals(total + 1, TestEnv.server.received("camera").size());
        assertEquals(masterId, TestEnv.server.received("camera").get(0).get("masterId"));
    }

    @Test
    public void caseWithoutPictureButtonsCanBeSaved() {
        // a pushed case may come without camera buttons: no pictures to take, Save shows at once
        DBMaster dbMaster = new DBMaster(TestEnv.app());
        dbMaster.open();
        dbMaster.insertRecords(1003, "Pushed", "on", "{}", "1", "[]");
        dbMaster.close();
        // The intent carries no case id; the activity takes it from the static field.
        CameraUtil.masterId = "1003";
        activity = Robolectric.buildActivity(ActivityChildDashboard.class, new Intent(TestEnv.app(), ActivityChildDashboard.class)
                .putExtra("backpressEnabled", "Y").putExtra("isFormStepRequired", "N").putExtra("isSignatureStepRequired", "N")).setup().get();
        // With no camera buttons, and form and signature not required, nothing is left to do, so
        // Save shows straight away.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.save).getVisibility());
    }

    @Test
    public void formKeepsShortRequiredFieldOpenAndRestoresSavedAnswers() throws Exception {
        openCase();
        String masterId = CameraUtil.masterId;

        click(R.id.survey_form);
        AlertDialog form = latest();
        // A one-character value fails the required-field check: a toast appears, the form stays
        // open and no form_data row is written.
        fillForm(form, "1");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please, fill required fields"));
        assertTrue(form.isShowing());
        assertEquals(0, count("SELECT * FROM form_data WHERE masterId=?", masterId));

        fillForm(form, "12345");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The saved JSON holds one array per field type; each field filled once gives one entry.
        JSONObject saved = new JSONObject(formRow(masterId)[0]);
        assertEquals("12345", saved.getJSONArray("editText").getJSONObject(0).getString("value"));
        assertEquals(1, saved.getJSONArray("checkBox").length());
        assertEquals(1, saved.getJSONArray("spinner").length());

        // reopened: the saved answers are shown; saving again overwrites the pending row
        click(R.id.survey_form);
        AlertDialog again = latest();
        EditText editText = TestEnv.find(again.getWindow().getDecorView(), EditText.class);
        assertEquals("12345", editText.getText().toString());
        assertTrue(TestEnv.find(again.getWindow().getDecorView(), CheckBox.class).isChecked());
        Spinner spinner = TestEnv.find(again.getWindow().getDecorView(), Spinner.class);
        // Position 1 is the second option that fillForm picked, restored from the saved row.
        assertEquals(1, spinner.getSelectedItemPosition());
        editText.setText("54321");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Still one row, so saving again updated the pending row rather than adding one.
        assertEquals(1, count("SELECT * FROM form_data WHERE masterId=?", masterId));
        assertTrue(formRow(masterId)[0].contains("54321"));

        // cancel closes the form and says so
        click(R.id.survey_form);
        latest().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void spinnerAnswerIsGivenOnceWhenReadTwice() throws Exception {
        openCase();
        // A bare layout hosts a FormSpinner_v2 on its own, apart from the dialog.
        LinearLayout layout = new LinearLayout(activity);
        activity.setContentView(layout);
        FormSpinner_v2 form = new FormSpinner_v2(activity);
        form.spinner(12, "Tyres", new JSONArray("[{\"optionId\":1,\"name\":\"Good\"},{\"optionId\":2,\"name\":\"Worn\"}]"), layout);
        ((Spinner) layout.getChildAt(1)).setSelection(1);
        idle();
        assertEquals(1, form.jsonArray().length());
        // A second call gives the same single entry, so reading the answers does not add to them.
        assertEquals(1, form.jsonArray().length());
    }

    // -- helpers --

    /** Case 1001 of the stand-in (form 1, pictures Front and Rear), opened as DashboardMasterExtended does. */
    private void openCase() {
        // The same static values the dashboard sets when it opens case 1001, which the activity
        // reads on creation.
        CameraUtil.masterId = "1001";
        CameraUtil.formId = "1";
        Intent intent = new Intent(TestEnv.app(), ActivityChildDashboard.class)
                .putExtra("backpressEnabled", "Y")
                .putExtra("isFormStepRequired", "Y").putExtra("isSignatureStepRequired", "Y");
        controller = Robolectric.buildActivity(ActivityChildDashboard.class, intent).setup();
        activity = controller.get();
    }

    /** One "temp" geolog row and one JPEG per camera button of the case, as ActivityCamera leaves them. */
    private int takePictures(String masterId) throws Exception {
        pictures.mkdirs();
        // One file and one row per camera button of the case; for example, button id 5 of case
        // 1001 gives img_5_1001.jpg.
        JSONArray buttons = new CameraButtons(activity).jsonArray(masterId);
        DBGeolog dbGeolog = new DBGeolog(activity);
        dbGeolog.open();
        for (int i = 0; i < buttons.length(); i++) {
            String name = "img_" + buttons.getJSONObject(i).getString("id") + "_" + masterId + ".jpg";
            try (FileOutputStream out = new FileOutputStream(new File(pictures, name))) {
                // A real JPEG is written, so the thumbnail dialog can decode it.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The rows start as temp; saving must move them, or the pending-or-uploaded count
            // after Save falls short.
            dbGeolog.insertRecord(masterId, "30.7", "76.7", "5.0", "300.0", name, null, null, "", "101",
                    "s", "2024-01-01 10:00:00", "2024-01-01 10:00:00", "temp", 0, "[]");
        }
        dbGeolog.close();
        return buttons.length();
    }

    /** Fills the text field, ticks the first checkbox, picks the second spinner option. */
    private void fillForm(AlertDialog form, String text) {
        View root = form.getWindow().getDecorView();
        TestEnv.find(root, EditText.class).setText(text);
        CheckBox checkBox = TestEnv.find(root, CheckBox.class);
        // performClick toggles the box, so on a second fill of the same dialog an unconditional
        // click would untick it.
        if (!checkBox.isChecked())
            checkBox.performClick();
        TestEnv.find(root, Spinner.class).setSelection(1);
        // Idling lets the spinner's selection callback run before the form is submitted.
        idle();
    }

    private void sign(AlertDialog dialog) {
        View pad = TestEnv.find(dialog.getWindow().getDecorView(), DialogSignature.SignatureView.class);
        // Down, move and up share one timestamp; the three points make a stroke, so the pad has
        // something to save.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 90, 20, 0));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private String[] formRow(String masterId) {
        try (SQLiteDatabase db = db(); Cursor c = db.rawQuery("SELECT json, status FROM form_data WHERE masterId=?", new String[]{masterId})) {
            // Fails the test when the case has no form_data row.
            assertTrue(c.moveToFirst());
            return new String[]{c.getString(0), c.getString(1)};
        }
    }

    private int count(String sql, String arg) {
        try (SQLiteDatabase db = db(); Cursor c = db.rawQuery(sql, new String[]{arg})) {
            return c.getCount();
        }
    }

    private SQLiteDatabase db() {
        // A new read-only handle is opened for each query and closed by try-with-resources, so the
        // test holds no handle while the app writes.
        return SQLiteDatabase.openDatabase(TestEnv.app().getDatabasePath("mapper").getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after each click runs what the click posted, such as showing a dialog, before
        // anything is checked.
        idle();
    }

    private String text(int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog latest() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fails at once when no dialog was shown, instead of failing later on a null.
        assertNotNull(dialog);
        return dialog;
    }

    private static String dialogText() {
        // android.R.id.message is the message view of an AlertDialog; a list dialog would not fill
        // it.
        TextView message = latest().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
