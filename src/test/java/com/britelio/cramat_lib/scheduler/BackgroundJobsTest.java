/*
 * Runs the app's scheduled jobs, its GPS service and its alarm under Robolectric against the local
 * server, checking their effects in the geolog table, in Sessions and in the requests the server
 * records. Each test logs in first. startJob creates a job service and calls onStartJob directly,
 * and tests then wait with TestEnv.idleUntil because the work finishes off the main thread.
 * rowWithoutFixAndAFix builds the situation the location tests share: a pending row at 0.0, 0.0
 * and enabled GPS and network providers whose last known fix is 30.5, 76.25.
 */
package com.britelio.cramat_lib.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import com.britelio.TestEnv;
import com.britelio.cramat_lib.activities.ActivityMain;
import com.britelio.cramat_lib.alarm.Alarm;
import com.britelio.cramat_lib.db.DBGeolog;
import com.britelio.cramat_lib.library.Sessions;
import com.britelio.cramat_lib.services.ServiceGPS;
import com.britelio.cramat_lib.services.ServiceSettings;
import com.britelio.cramat_lib.services.ServiceUpload;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    @Before
    public void login() throws Exception {
        TestEnv.startServer();
        TestEnv.login();
    }

    @After
    public void stopServer() {
        TestEnv.server.stop();
    }

    /** Starts the job as the system does: the service is created, then handed its parameters. */
    private static <T extends JobService> T startJob(Class<T> cls) {
        T job = Robolectric.buildService(cls).create().get();
        // The parameters are built with null, zero and false in every slot; no test passes a job
        // any input through them.
        job.onStartJob(new JobParameters(null, null, 0, null, null, null, 0, false, false, false, null, null, null));
        return job;
    }

    private static Map<String, JobInfo> pendingJobs() {
        JobScheduler scheduler = (JobScheduler) TestEnv.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Keyed by service class name; toMap throws on a duplicate key, so two pending jobs for
        // one service would fail the test.
        return scheduler.getAllPendingJobs().stream().collect(Collectors.toMap(job -> job.getService().getClassName(), job -> job));
    }

    @Test
    public void activityMainSchedulesTheFourJobsForALoggedInUser() {
        // Setting up ActivityMain for a logged-in user is what schedules the jobs.
        Robolectric.buildActivity(ActivityMain.class).setup();
        Map<String, JobInfo> jobs = pendingJobs();
        assertEquals(4, jobs.size());
        assertTrue(jobs.get(SettingsJobService.class.getName()).isPeriodic());
        assertTrue(jobs.get(UploadJobService.class.getName()).isPeriodic());
        assertTrue(jobs.get(GPSJobService.class.getName()).isPeriodic());
        // The location job is one-off rather than periodic, held back at least 5 s (5000 ms).
        assertEquals(5 * 1000L, jobs.get(LocationJobService.class.getName()).getMinLatencyMillis());
    }

    @Test
    public void theSettingsJobSyncsTheSettings() {
        JobService job = startJob(SettingsJobService.class);
        // Waits both for the job to finish and for a graphics request to reach the server.
        TestEnv.idleUntil(() -> shadowOf(job).getIsJobFinished() && !TestEnv.server.received("graphics").isEmpty());
        assertEquals("Y", new Sessions(TestEnv.app()).isSynced);
        assertTrue(new Sessions(TestEnv.app()).uploadUrl.equals(TestEnv.server.baseUrl()));
    }

    @Test
    public void theUploadJobSendsAPendingRecord() throws Exception {
        File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // The file must exist in the pictures directory under the row's image name for the row to
        // be sent.
        Files.write(new File(pictures, "up.jpg").toPath(), new byte[]{1, 2, 3});
        pendingRow("up.jpg", "30.5", "76.25", "10", "2024-01-01 10:00:00");
        startJob(UploadJobService.class);
        // The job uploads on another thread; the row's status changes to uploaded once the server
        // has answered.
        TestEnv.idleUntil(() -> "uploaded".equals(column("status")));
        assertEquals("m1", TestEnv.server.received("camera").get(0).get("masterId"));
    }

    /** A pending picture of case m1 as the camera stores it for the logged-in user. */
    private static void pendingRow(String imageName, String lat, String lon, String accuracy, String gpsTimeStamp) {
        Sessions sessions = new Sessions(TestEnv.app());
        DBGeolog db = new DBGeolog(TestEnv.app());
        db.open();
        // A pending row of case m1 for the current login and session, with no form data.
        db.insertRecord("m1", lat, lon, accuracy, "0.0", imageName, "Front", "1", "", sessions.loginId, sessions.sessionId,
                "2024-01-01 10:00:00", gpsTimeStamp, "pending", 0, null);
        db.close();
    }

    /** A stored row whose position is still unknown, and a device whose GPS knows one. */
    private static void rowWithoutFixAndAFix() {
        // Zero coordinates and an empty GPS timestamp make a row without a fix, which the GPS job
        // and the GPS service fill in.
        pendingRow("a.jpg", "0.0", "0.0", "0.0", "");
        // Without these permissions the providers' locations could not be read.
        shadowOf(TestEnv.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) TestEnv.app().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(30.5);
            location.setLongitude(76.25);
            location.setAccuracy(10);
            location.setTime(System.currentTimeMillis());
            shadowOf(locationManager).setProviderEnabled(provider, true);
            // Both providers get the same fix, so whichever one the code reads, the row gets 30.5
            // and 76.25.
            shadowOf(locationManager).setLastKnownLocation(provider, location);
        }
    }

    private static String column(String name) {
        DBGeolog db = new DBGeolog(TestEnv.app());
        db.open();
        // Only the first row is read; the name is concatenated into the SQL, so only fixed column
        // names are passed.
        try (Cursor cursor = db.db.rawQuery("SELECT " + name + " FROM geolog", null)) {
            cursor.moveToFirst();
            // The result of moveToFirst is not checked; with no rows, getString throws.
            return cursor.getString(0);
        } finally {
            db.close();
        }
    }

    @Test
    public void theGPSJobFillsARowWithoutFix() {
        rowWithoutFixAndAFix();
        startJob(GPSJobService.class);
        TestEnv.idleUntil(() -> "30.5".equals(column("lat")));
    }

    @Test
    public void serviceGPSFillsARowWithoutFix() {
        rowWithoutFixAndAFix();
        Robolectric.buildService(ServiceGPS.class).create().startCommand(0, 1);
        TestEnv.idleUntil(() -> "30.5".equals(column("lat")));
    }

    @Test
    public void theLocationJobSendsTheLocationOnlyWithinTheTrackingHoursAndComesAgain() throws Exception {
        TestEnv.sync();
        rowWithoutFixAndAFix();
        Sessions sessions = new Sessions(TestEnv.app());
        sessions.SavePreferences("END_HOUR_TRACKING", sessions.startHourTracking);    // no hour is inside
        JobService outside = startJob(LocationJobService.class);
        TestEnv.idleUntil(() -> shadowOf(outside).getIsJobFinished());
        // With the tracking window empty, the job finishes without sending a location.
        assertTrue(TestEnv.server.received("userLocation").isEmpty());

        // 0 to 24 covers every hour of the day.
        sessions.SavePreferences("START_HOUR_TRACKING", "0");
        sessions.SavePreferences("END_HOUR_TRACKING", "24");
        JobService inside = startJob(LocationJobService.class);
        // the single fix that the job asked for arrives
        LocationManager locationManager = (LocationManager) TestEnv.app().getSystemService(Context.LOCATION_SERVICE);
        // Delivers the last known GPS fix as the single update the job requested.
        shadowOf(locationManager).simulateLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        TestEnv.idleUntil(() -> shadowOf(inside).getIsJobFinished());
        Map<String, String> sent = TestEnv.server.received("userLocation").get(0);
        assertEquals(sessions.sessionId, sent.get("sessionId"));
        assertEquals(30.5, new JSONObject(sent.get("fcmData")).getDouble("lat"), 0);
        // After sending, the job schedules itself again with userLocationTimer seconds as its
        // minimum latency; a timer of "60" would give 60000 ms.
        assertEquals(Integer.parseInt(sessions.userLocationTimer) * 1000L,
                pendingJobs().get(LocationJobService.class.getName()).getMinLatencyMillis());

        // no fresh fix within 30 s: the last known location goes instead
        JobService noFix = startJob(LocationJobService.class);
        // Advancing the main looper 30 s lets the job's wait for a fix run out, since no update is
        // simulated this time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TestEnv.idleUntil(() -> shadowOf(noFix).getIsJobFinished());
        // The second request carries the last known longitude, 76.25.
        assertEquals(76.25, new JSONObject(TestEnv.server.received("userLocation").get(1).get("fcmData")).getDouble("lon"), 0);
    }

    @Test
    public void theAlarmStartsTheServicesItNames() {
        new Alarm().onReceive(TestEnv.app(), new Intent().putExtra("repeat", "1min"));
        // "1min" starts ServiceUpload and then ServiceGPS; getNextStartedService returns them in
        // start order.
        assertEquals(ServiceUpload.class.getName(), shadowOf(TestEnv.app()).getNextStartedService().getComponent().getClassName());
        assertEquals(ServiceGPS.class.getName(), shadowOf(TestEnv.app()).getNextStartedService().getComponent().getClassName());
        // "24min" starts ServiceSettings.
        new Alarm().onReceive(TestEnv.app(), new Intent().putExtra("repeat", "24min"));
        assertEquals(ServiceSettings.class.getName(), shadowOf(TestEnv.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void serviceGPSStopsOnceTheRowIsFilled() {
        rowWithoutFixAndAFix();
        Robolectric.buildService(ServiceGPS.class).create().startCommand(0, 1);
        TestEnv.idleUntil(() -> "30.5".equals(column("lat")));
        // a picture stored after that waits for the next run, not for the stopped tracker
        pendingRow("b.jpg", "0.0", "0.0", "0.0", "");
        // Ten seconds of looper time pass; the service stopped after filling the first row, so the
        // new row is not filled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Exactly one row, the new one, still has lat 0.0.
        assertEquals(1, TestEnv.rows("geolog", "lat='0.0'"));
    }
}
