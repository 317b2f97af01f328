/*
 * Calls each group of UserFunctions methods against the local server that TestEnv starts, with the
 * same arguments the app passes, and checks both the JSON replies and what the server recorded.
 * Recorded requests are read with TestEnv.server.received by call name, and uploaded files with
 * storedFile by file name. setUp logs in through TestEnv and takes loginId and sessionId from
 * Sessions, so session calls use a live session; tearDown stops the server. The failure test stops
 * the server itself to show that unreachable calls come back as null, while refused ones come back
 * as a failed status.
 */
package com.britelio.cramat_lib.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.webkit.CookieManager;

import com.britelio.TestEnv;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** Every UserFunctions call group against the server stand-in, as the app makes it. */
@RunWith(RobolectricTestRunner.class)
public class UserFunctionsTest {
    private UserFunctions uf;
    private String loginId;
    private String sessionId;

    @Before
    public void setUp() throws Exception {
        TestEnv.startServer();
        TestEnv.login();
        Sessions sessions = new Sessions(TestEnv.app());
        // The ids TestEnv.login saved, read back the way the app reads them.
        loginId = sessions.loginId;
        sessionId = sessions.sessionId;
        uf = new UserFunctions(TestEnv.app());
    }

    @After
    public void tearDown() {
        TestEnv.server.stop();
    }

    @Test
    public void loginOpensSessionAndLogoutClosesIt() throws Exception {
        JSONObject login = uf.loginUser("second@example.com", "second123").getJSONObject("login");
        assertEquals("success", login.getString("status"));
        assertEquals("102", login.getString("loginId"));
        assertEquals("second@example.com", login.getString("email"));

        String session = login.getString("sessionId");
        // The first logout closes the session that the second login opened.
        assertEquals("success", uf.logoutUser("102", session).getString("status"));
        // the session is closed: the same call now fails
        JSONObject again = uf.logoutUser("102", session);
        assertEquals("failed", again.getString("status"));
        assertEquals("Session expired", again.getString("message"));
        // Both logouts reached the server, so the failed status is the server's answer, not a
        // client-side refusal.
        assertEquals(2, TestEnv.server.received("logout").size());
    }

    @Test
    public void settingsForSessionAndAnonymous() throws Exception {
        JSONObject full = uf.fetchSettings(loginId, sessionId, "en_US");
        assertEquals(2, full.getJSONArray("master").length());
        // The settings point uploads back at the same server base URL.
        assertEquals(TestEnv.server.baseUrl(), full.getJSONObject("settings").getString("uploadUrl"));
        assertEquals("10", full.getJSONObject("settings").getString("uploadLimit"));
        assertTrue(full.getJSONArray("graphics").getJSONObject(0).getString("url").startsWith(TestEnv.server.baseUrl()));
        assertEquals(3, full.getJSONArray("cities").length());
        assertTrue(full.getJSONArray("form").getJSONObject(0).getJSONArray("fields").length() == 4);
        // HttpConnectionBase64 returns the response body as base64; decoding it and then decoding
        // a bitmap shows the image bytes arrived intact.
        String graphic = new HttpConnectionBase64().getData(full.getJSONArray("graphics").getJSONObject(0).getString("url"));
        byte[] png = android.util.Base64.decode(graphic, android.util.Base64.DEFAULT);
        assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.length));

        // without a session (before login, and on logout): only the categories and the version fields
        for (JSONObject anonymous : new JSONObject[]{uf.fetchSettings2("en_US"), uf.fetchSettingsOnLogout("en_US")}) {
            assertEquals(full.getJSONArray("cats").length(), anonymous.getJSONArray("cats").length());
            assertFalse(anonymous.has("master"));
            // Only the two version fields are in the anonymous settings.
            assertEquals(2, anonymous.getJSONObject("settings").length());
            assertEquals("1.0", anonymous.getJSONObject("settings").getString("currentVersion"));
            // The anonymous content differs from the full content, so its hash differs too.
            assertNotEquals(full.getJSONObject("hash").getString("name"), anonymous.getJSONObject("hash").getString("name"));
        }
        // the hash follows the content: the same content, the same hash
        assertEquals(full.getJSONObject("hash").getString("name"),
                uf.fetchSettings(loginId, sessionId, "en_US").getJSONObject("hash").getString("name"));
    }

    @Test
    public void locationInfoNamesTheNearestCity() throws Exception {
        // The reply nests the place under jsonObject1, location, first entry; getDateTime supplies
        // the timestamp.
        JSONObject location = uf.fetchLocationInfo(30.74f, 76.70f, 5f, 300f, uf.getDateTime(), loginId, sessionId)
                .getJSONObject("jsonObject1").getJSONArray("location").getJSONObject(0);
        assertEquals("Chandigarh", location.getString("name"));
        // The coordinates lie near the city with id 3 of the three the server knows.
        assertEquals(3, location.getInt("cityId"));
    }

    @Test
    public void uploadsStoreTheFileAndAnswerANotification() throws Exception {
        File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        File video = new File(pictures, "101_1.mp4");
        // A few arbitrary bytes, including 0xff, so the byte comparison below catches any change
        // in transfer.
        Files.write(video.toPath(), new byte[]{0, 1, 2, 3, (byte) 0xff});
        jpeg(new File(pictures, "101_2.jpg"));

        // the multipart POST of prepareJsonAndUpload: the file by its full path, as Upload passes it
        JSONObject reply = uf.prepareJsonAndUpload("1001", "30.9", "75.8", "5.0", "250.0", video.getPath(), "101_1.mp4",
                "video/mp4", "Front", "1", loginId, sessionId, uf.getDateTime(), uf.getDateTime(), uf.getDateTime(),
                "[{\"formId\":\"1\"}]", "2");
        assertEquals("success", reply.getString("status"));
        String firstId = reply.getString("notificationId");
        // The file sent by its full path is stored unchanged.
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(TestEnv.server.storedFile("101_1.mp4").toPath()));
        // The first camera request recorded carries the case id, the session and the file name.
        Map<String, String> meta = TestEnv.server.received("camera").get(0);
        assertEquals("1001", meta.get("masterId"));
        assertEquals(sessionId, meta.get("sessionId"));
        assertEquals("101_1.mp4", meta.get("file"));

        // the form POST of uploadImage: the picture resized and sent as base64
        reply = uf.uploadImage("101_2.jpg", "Front", "1", "desc", "30.9", "75.8", "5.0", "250.0", loginId, sessionId,
                uf.getDateTime(), uf.getDateTime(), uf.getDateTime(), "", "gps", "N", "N", "", "[]");
        assertEquals("success", reply.getString("status"));
        // Each upload answers with its own notification id.
        assertNotEquals(firstId, reply.getString("notificationId"));
        // uploadImage resizes before sending, so the stored bytes differ from the local file; only
        // decodability is checked.
        assertNotNull(BitmapFactory.decodeFile(TestEnv.server.storedFile("101_2.jpg").getPath()));
    }

    @Test
    public void recallSendsImageAndDatabase() throws Exception {
        // The recalled picture is read from the cache directory by full path.
        File picture = jpeg(new File(TestEnv.app().getCacheDir(), "101_3.jpg"));
        JSONObject reply = uf.uploadRecalledImage(picture.getPath(), "101_3.jpg", 200, 200, 200, loginId, sessionId);
        assertEquals("success", reply.getString("status"));
        assertNotNull(BitmapFactory.decodeFile(TestEnv.server.storedFile("101_3.jpg").getPath()));

        File db = TestEnv.app().getDatabasePath("mapper");
        db.getParentFile().mkdirs();
        // The database file is overwritten with a few known bytes, so the stored copy can be
        // compared byte for byte.
        Files.write(db.toPath(), "SQLite format 3\0 test".getBytes());
        reply = uf.uploadRecalledDb(db.getPath(), loginId, sessionId);
        assertEquals("success", reply.getString("status"));
        assertNotNull(reply.getString("notificationId"));
        assertArrayEquals(Files.readAllBytes(db.toPath()), Files.readAllBytes(TestEnv.server.storedFile("mapper").toPath()));
        // The recall request is recorded under dbRecall with the logged-in user's id.
        assertEquals(loginId, TestEnv.server.received("dbRecall").get(0).get("loginId"));
    }

    @Test
    public void logCallsReachTheServerForTheSession() throws Exception {
        // Each of the eight log calls is made exactly once, so each recorded list below must hold
        // one request.
        uf.registerFCM("token-1", loginId, sessionId);
        uf.uploadReceivedFCM("{\"type\":\"sql\"}", loginId, sessionId);
        uf.uploadSelectSql("[{\"id\":1}]", loginId, sessionId);
        uf.uploadCellTowerDetails("{\"cid\":7}", loginId, sessionId);
        uf.uploadDeviceDetails("{\"model\":\"x\"}", loginId, sessionId);
        assertEquals("success", uf.uploadUserLocation("{\"lat\":30.9}", loginId, sessionId).getString("status"));
        assertEquals("success", uf.uploadErrorLog(loginId, sessionId, "boom").getString("status"));
        assertEquals("success", uf.graphicsUpdated(loginId, sessionId).getString("status"));

        // Each row holds the name the server records the call under, the field that carries the
        // payload, and the expected value; for example, uploadErrorLog must send "boom" as
        // errorMessage.
        String[][] expected = {{"registerFcm", "regId", "token-1"}, {"fcmLog", "fcmData", "{\"type\":\"sql\"}"},
                {"sql", "fcmData", "[{\"id\":1}]"}, {"cellTower", "fcmData", "{\"cid\":7}"},
                {"device", "fcmData", "{\"model\":\"x\"}"}, {"userLocation", "fcmData", "{\"lat\":30.9}"},
                {"error", "errorMessage", "boom"}, {"graphics", "sessionId", sessionId}};
        for (String[] call : expected) {
            List<Map<String, String>> got = TestEnv.server.received(call[0]);
            // The call name is the assertion message, so a failure names the call that broke.
            assertEquals(call[0], 1, got.size());
            assertEquals(call[0], call[2], got.get(0).get(call[1]));
            assertEquals(call[0], sessionId, got.get(0).get("sessionId"));
            // Every call also carries the session and the app's package name.
            assertEquals(call[0], TestEnv.app().getPackageName(), got.get(0).get("packageName"));
        }
    }

    @Test
    public void setCookieScopesSessionCookiesToTheServer() {
        // The cookie is scoped to the server's host.
        Cookie cookie = uf.setCookie(loginId, sessionId);
        assertEquals("localhost", cookie.getDomain());
        // CookieManager is asked for a URL under the server's base URL, so both ids must be set
        // for that host.
        String cookies = CookieManager.getInstance().getCookie(TestEnv.server.baseUrl() + "list");
        assertTrue(cookies, cookies.contains("sessionId=" + sessionId));
        assertTrue(cookies, cookies.contains("loginId=" + loginId));
    }

    @Test
    public void failuresAnswerFailedOrNull() throws Exception {
        // A wrong password still gets an answer: failed, with a non-empty message.
        JSONObject login = uf.loginUser(TestEnv.EMAIL, "wrong").getJSONObject("login");
        assertEquals("failed", login.getString("status"));
        assertFalse(login.getString("message").isEmpty());

        // With the server stopped, every call below fails to connect, and each method returns null
        // instead of throwing.
        TestEnv.server.stop();
        assertNull(uf.loginUser(TestEnv.EMAIL, TestEnv.PASSWORD));
        assertNull(uf.fetchSettings(loginId, sessionId, "en_US"));
        // An empty temp file, so the recall upload has a file to read before the connection fails.
        File db = File.createTempFile("mapper", "");
        assertNull(uf.uploadRecalledDb(db.getPath(), loginId, sessionId));
        assertNull(new HttpConnectionBase64().getData(TestEnv.server.baseUrl() + "graphicFile&name=loginLogo.png"));
    }

    private static File jpeg(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // The bitmap is filled before it is compressed into a readable JPEG; the file is returned
        // so callers can use it inline.
        bitmap.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
