package com.britelio.vinspection.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.britelio.TestEnv;
import com.britelio.cramat_lib.activities.ActivityMain;
import com.britelio.cramat_lib.activities.ActivityReloadSettings;
import com.britelio.cramat_lib.db.DBGeolog;
import com.britelio.cramat_lib.library.Sessions;
import com.britelio.vinspection.R;
import com.britelio.vinspection.activities.ActivityDashboard;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** The push service, started as FCM starts it (Google's servers are played by these calls). */
@RunWith(RobolectricTestRunner.class)
public class PushFlowTest {

    private FirebaseMessagesExtended service;

    @Before
    public void setUp() throws Exception {
        TestEnv.startServer();
        TestEnv.login();
        service = Robolectric.buildService(FirebaseMessagesExtended.class).create().get();
    }

    @After
    public void tearDown() {
        TestEnv.server.stop();
    }

    @Test
    public void newTokenReachesServerAndReloadWithoutFirebaseGoesOn() {
        service.onNewToken("token-1");
        TestEnv.idleUntil(() -> !TestEnv.server.received("registerFcm").isEmpty());
        assertEquals("token-1", TestEnv.server.received("registerFcm").get(0).get("regId"));
        assertEquals("101", TestEnv.server.received("registerFcm").get(0).get("loginId"));

        // this build has no Firebase configuration: no token, nothing sent, the reload goes on
        ActivityReloadSettings reload = Robolectric.buildActivity(ActivityReloadSettings.class).setup().get();
        assertEquals(ActivityMain.class.getName(), shadowOf(reload).getNextStartedActivity().getComponent().getClassName());
        TestEnv.idleUntil(() -> true);
        assertEquals(1, TestEnv.server.received("registerFcm").size());
    }

    @Test
    public void newCasePushRedrawsOpenDashboard() {
        TestEnv.sync();
        ActivityDashboard dashboard = Robolectric.buildActivity(ActivityDashboard.class).setup().get();
        String name = "PB65 ZZ 0001 - Pushed Case";
        push("type", "newCase", "id", "1003", "name", name, "status", "on", "formId", "2",
                "extras", "{\"mobile\":\"98765\",\"mobile2\":\"\",\"isFormStepRequired\":\"N\",\"isSignatureStepRequired\":\"N\"}",
                "cameraButtons", "[{\"id\":3,\"name\":\"Chassis\"}]");
        View cases = dashboard.findViewById(R.id.tableLayoutMaster);
        assertFalse(shows(cases, name));
        // the dashboard looks for REFRESH_DASHBOARD every 5 s
        TestEnv.idleUntil(() -> "Y".equals(new Sessions(TestEnv.app()).refreshDashboard) || shows(cases, name));
        assertEquals(1, TestEnv.rows("master", "id=1003"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shows(cases, name));
    }

    @Test
    public void sqlCellTowerDeviceAndLocationPushesSendJsonAndAreLogged() throws Exception {
        DBGeolog db = new DBGeolog(TestEnv.app());
        db.open();
        db.insertRecord("1001", "30.7", "76.7", "5", "300", "1_1001_a.jpg", null, null, "", "101", "s", "t", "t", "pending", 0, "[]");
        db.close();
        shadowOf(TestEnv.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) TestEnv.app().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location("");
        location.setLatitude(30.7);
        location.setLongitude(76.7);
        location.setAccuracy(12);
        location.setTime(System.currentTimeMillis());

        push("type", "sql", "query", "SELECT imageName, status FROM geolog");
        push("type", "cellTower");
        push("type", "device");
        push("type", "userLocation");
        TestEnv.idleUntil(() -> {
            locationManager.getProviders(true).forEach(p -> shadowOf(locationManager).simulateLocation(p, location));
            return !TestEnv.server.received("userLocation").isEmpty();
        });
        TestEnv.idleUntil(() -> TestEnv.server.received("sql").size() + TestEnv.server.received("cellTower").size()
                + TestEnv.server.received("device").size() == 3);

        JSONObject row = new JSONArray(field("sql", "fcmData")).getJSONObject(0);
        assertEquals("1_1001_a.jpg", row.getString("imageName"));
        assertEquals("pending", row.getString("status"));
        new JSONArray(field("cellTower", "fcmData"));
        assertEquals(android.os.Build.MODEL, new JSONArray(field("device", "fcmData")).getJSONObject(0).getString("model"));
        assertEquals(30.7, new JSONObject(field("userLocation", "fcmData")).getDouble("lat"), 0.001);

        List<Map<String, String>> log = TestEnv.server.received("fcmLog");
        assertEquals(4, log.size());
        assertTrue(log.stream().anyMatch(f -> f.get("fcmData").contains("SELECT imageName")));

        // a logged-out device still acts on a push, but logs nothing
        new Sessions(TestEnv.app()).removeSharedPreferences();
        new Sessions(TestEnv.app()).SavePreferences("UPLOAD_URL", TestEnv.server.baseUrl());
        push("type", "device");
        TestEnv.idleUntil(() -> TestEnv.server.received("device").size() == 2);
        assertEquals(4, TestEnv.server.received("fcmLog").size());
    }

    @Test
    public void imageAndDatabaseRecallPushesSendTheFiles() throws Exception {
        new DBGeolog(TestEnv.app()).open().close();
        File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "1_1001_r.jpg"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        push("type", "imageRecall", "fileName", "1_1001_r.jpg");
        push("type", "dbRecall");
        // the stand-in stores a file before it records the request
        TestEnv.idleUntil(() -> TestEnv.server.storedFile("1_1001_r.jpg") != null && !TestEnv.server.received("dbRecall").isEmpty());
        assertTrue(TestEnv.server.storedFile("1_1001_r.jpg").length() > 0);
        assertEquals("101", TestEnv.server.received("dbRecall").get(0).get("loginId"));
    }

    @Test
    public void notificationPushOpensItsUrlFromTheDashboard() {
        TestEnv.sync();
        push("type", "notification", "title", "Inspection", "message", "A new circular", "url", "http://example.com/circular",
                "notifyInApp", "N");
        NotificationManager manager = (NotificationManager) TestEnv.app().getSystemService(Context.NOTIFICATION_SERVICE);
        TestEnv.idleUntil(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("A new circular", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ActivityDashboard.class.getName(), tap.getComponent().getClassName());
        ActivityDashboard dashboard = Robolectric.buildActivity(ActivityDashboard.class, tap).setup().get();
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://example.com/circular", opened.getDataString());
        TestEnv.idleUntil(() -> TestEnv.server.received("fcmLog").size() == 1);
    }

    @Test
    public void cellTowerPushOnACdmaNetworkSendsAnEmptyList() throws Exception {
        shadowOf(TestEnv.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TelephonyManager telephony = (TelephonyManager) TestEnv.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCellLocation(new CdmaCellLocation());
        push("type", "cellTower");
        TestEnv.idleUntil(() -> !TestEnv.server.received("cellTower").isEmpty());
        assertEquals("[]", field("cellTower", "fcmData"));
    }

    private void push(String... data) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("x");
        for (int i = 0; i < data.length; i += 2) {
            builder.addData(data[i], data[i + 1]);
        }
        service.onMessageReceived(builder.build());
    }

    private static String field(String action, String name) {
        String value = TestEnv.server.received(action).get(0).get(name);
        assertNotNull(action + " " + name, value);
        return value;
    }


    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
