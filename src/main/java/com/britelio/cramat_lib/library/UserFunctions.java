/*
 * Builds server endpoint URLs once per construction and sends app data to them: login and logout,
 * settings fetches, location lookups, error logs, captured or recalled images and database files,
 * and telemetry strings. The constructor fills static URL fields from a base URL plus suffixes in
 * a string-array resource, so it must run before any upload method; each new instance overwrites
 * those fields for all instances. Form uploads go through HttpConnection or HttpConnection2 as
 * name/value pairs, while JSON-plus-file uploads go through HttpConnection3. Most requests append
 * the package name and version name, and several also append an identifier read from the secure
 * ANDROID_ID setting.
 */
package com.britelio.cramat_lib.library;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;

import com.britelio.cramat_lib.R;
import com.britelio.cramat_lib.tamperGPS.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.iharder.Base64;
import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFunctions {
    
    /**
     * Static endpoint URLs shared by every instance; each holds the base URL joined to one entry
     * of R.array.action, assigned only in the constructor.
     */
    private static String loginURL;
    private static String cameraURL;
    private static String errorURL;
    private static String catsURL;
    private static String settingsURL;
    private static String listURL;
    private static String gpsDataURL;
    private static String locationInfoURL;
    private static String registerGcmURL;
    private static String registerFcmURL;
    private static String fcmLogURL;
    private static String cellTowerURL;
    private static String deviceURL;
    private static String sqlURL;
    private static String imageRecallURL;
    private static String dbRecallURL;
    private static String userLocationURL;
    private static String logoutURL;
    private static String graphicsURL;
    private static String settingsOnLogoutURL;

    public String getVersionName() {
        return versionName;
    }

    /**
     * Writes the static field through an instance setter, so a version set on one instance is seen
     * by all instances.
     */
    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    /**
     * Null when the package lookup in versionName() fails, in which case every request sends a
     * null versionName.
     */
    private static String versionName;
    private static String packageName;
    /**
     * Static, so it holds the context passed to the most recent constructor call and is used by
     * every instance afterwards.
     */
    private static Context context;
    private String tmDevice, tmSerial, androidId;
    
    private LinkedHashMap<String, String> map = new LinkedHashMap<>();
    
    public UserFunctions(Context context) {
        
        // Stored first because versionName(), baseUrl() and the resource reads below all depend on
        // it.
        this.context = context;

        setVersionName(versionName());
        packageName = this.context.getPackageName();
        // The suffixes are appended with plain concatenation, so the slash between host and action
        // must already sit at the end of the base URL or at the start of each suffix.
        String baseURL = baseUrl();
        // The array needs at least 22 entries, because the highest index read is 21; a shorter
        // array throws ArrayIndexOutOfBoundsException here and leaves the remaining URLs
        // unassigned. Indices 1 and 2 are not read in this constructor.
        String actionId[] = this.context.getResources().getStringArray(R.array.action);
        loginURL = baseURL + actionId[0];
        cameraURL = baseURL + actionId[3];
        errorURL = baseURL + actionId[5];
        catsURL = baseURL + actionId[6];
        settingsURL = baseURL + actionId[7];
        listURL = baseURL + actionId[4];
        gpsDataURL = baseURL + actionId[8];
        locationInfoURL = baseURL + actionId[9];
        registerGcmURL = baseURL + actionId[10];
        registerFcmURL = baseURL + actionId[11];
        imageRecallURL = baseURL + actionId[12];
        dbRecallURL = baseURL + actionId[13];
        userLocationURL = baseURL + actionId[14];
        sqlURL = baseURL + actionId[15];
        fcmLogURL = baseURL + actionId[16];
        cellTowerURL = baseURL + actionId[17];
        deviceURL = baseURL + actionId[18];
        settingsOnLogoutURL = baseURL + actionId[19];
        logoutURL = baseURL + actionId[20];
        graphicsURL = baseURL + actionId[21];
    }
    
    /**
     * A stored upload URL takes priority over the built-in one, so changing the session value
     * redirects every endpoint the next time an instance is constructed. For example, a null or
     * empty uploadUrl falls back to R.string.baseURL.
     */
    private String baseUrl() {
        Sessions session = new Sessions(context);
        String uploadUrl = session.uploadUrl;
        return (uploadUrl != null && !uploadUrl.isEmpty()) ? uploadUrl : context.getResources().getString(R.string.baseURL);
    }

    /**
     * Reads versionName from this app's own PackageInfo; when the package cannot be found, it
     * prints the stack trace and returns null instead of throwing.
     */
    private String versionName() {
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
    
    /**
     * Takes only the extension from the URL or path and maps it through the MimeTypeMap singleton;
     * the result is null when the extension is not one MimeTypeMap knows.
     */
    public String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        
        return type;
    }
    
    public JSONObject prepareJsonAndUpload(
            String masterId,
            String latitude,
            String longitude,
            String accuracy,
            String altitude,
            String image,
            String imageName,
            String imageType,
            String category,
            String categoryId,
            String loginId,
            String sessionId,
            String cameraDate,
            String gpsDate,
            String uploadDate,
            String extraData,
            String totalPicsCaptured
    ) {

        // Stays null when any JSONException occurs, so callers receive null instead of an
        // exception.
        JSONObject jsonObj_upload = null;
        JSONArray deviceInfo, jsonArray = null;

        JSONObject jsonObj = new JSONObject();

        try {

            // Device details are gathered before the metadata is built and are sent as a nested
            // array under deviceInfo.
            deviceInfo = new DeviceInfo(context).getInfo();

            // When extraData is null or empty, jsonArray stays null and JSONObject.put removes the
            // extraData key rather than storing a JSON null. Text that is not a valid array throws
            // here, before anything is sent, so no upload happens.
            if(extraData != null && !extraData.isEmpty()) {
                jsonArray = new JSONArray(extraData);
            }

            jsonObj.put("masterId", masterId);
            jsonObj.put("lat", latitude);
            jsonObj.put("lon", longitude);
            jsonObj.put("accuracy", accuracy);
            jsonObj.put("altitude", altitude);
            jsonObj.put("imageName", imageName);
            jsonObj.put("category", category);
            jsonObj.put("categoryId", categoryId);
            jsonObj.put("loginId", loginId);
            jsonObj.put("sessionId", sessionId);
            jsonObj.put("capturedTimeStamp", cameraDate);
            jsonObj.put("gpsTimeStamp", gpsDate);
            jsonObj.put("uploadTimeStamp", uploadDate);
            jsonObj.put("extraData", jsonArray);
            jsonObj.put("totalPicsCaptured", totalPicsCaptured);
            jsonObj.put("deviceId", tmDevice);
            jsonObj.put("simSerialId", tmSerial);
            jsonObj.put("deviceInfo", deviceInfo);
            jsonObj.put("uniqueId", uniqueId());
            jsonObj.put("packageName", packageName);
            jsonObj.put("versionName", getVersionName());

            // All metadata fields are strings except extraData and deviceInfo, which are nested
            // arrays, so the server receives one flat object with two array members.
            String data = jsonObj.toString();

            HttpConnection3 httpConn = new HttpConnection3(context);

            // Passes the image argument, the metadata JSON and the given MIME type to
            // HttpConnection3 together in one call; the response is read back from the same
            // connection object.
            httpConn.sendDataToServer(cameraURL, image, data, imageType);

            jsonObj_upload = httpConn.getJsonObject();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj_upload;

    }

    /**
     * Unlike most methods here, it sends uniqueId, so error reports can be grouped per device even
     * without a valid session.
     */
    public JSONObject uploadErrorLog(
            String login,
            String sessionId,
            String errorMessage
    ) throws Exception {

        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("login", login));
        params.add(new BasicNameValuePair("sessionId", sessionId));
        params.add(new BasicNameValuePair("errorMessage", errorMessage));
        params.add(new BasicNameValuePair("uniqueId", uniqueId()));
        params.add(new BasicNameValuePair("packageName", packageName));
        params.add(new BasicNameValuePair("versionName", getVersionName()));


        HttpConnection httpConn = new HttpConnection(errorURL, params);

        return httpConn.getJsonObject();
    }

    public JSONObject uploadRecalledImage(
            String fileName,
            String id,
            int imageWidth,
            int imageHeight,
            int sampleSize,
            String loginId,
            String sessionId
    ) {

        // Resizing and JPEG quality 90 are fixed here, so the recalled copy is always re-encoded
        // rather than sent as the stored bytes.
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        // fileName is handed to ResizeImage as given, without the storage-folder resolution that
        // uploadImage applies, so callers must pass a usable path.
        ResizeImage resizeImage = new ResizeImage(
             fileName,
             imageWidth,
             imageHeight,
             sampleSize
        );
        Bitmap resizedImage = resizeImage.resize();
        resizedImage.compress(Bitmap.CompressFormat.JPEG, 90, bao);
        // Base64 inflates the payload by about a third; for example, 300,000 JPEG bytes become
        // about 400,000 characters in the form field.
        String imageBase64 = Base64.encodeBytes(bao.toByteArray());

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("image", imageBase64));
        params.add(new BasicNameValuePair("id", id));
        params.add(new BasicNameValuePair("loginId", loginId));
        params.add(new BasicNameValuePair("sessionId", sessionId));
        params.add(new BasicNameValuePair("uniqueId", uniqueId()));
        params.add(new BasicNameValuePair("packageName", packageName));
        params.add(new BasicNameValuePair("versionName", getVersionName()));

        HttpConnection httpConnection = new HttpConnection(imageRecallURL, params);

        return httpConnection.getJsonObject();
    }

    /**
     * Sends only login, session, package and version in the JSON metadata, with no uniqueId, and
     * passes dbName to HttpConnection3 with a null MIME type.
     */
    public JSONObject uploadRecalledDb(
            String dbName,
            String loginId,
            String sessionId
    ) {

        JSONObject jsonObj_upload = null;

        JSONObject jsonObj = new JSONObject();

        try {

            jsonObj.put("loginId", loginId);
            jsonObj.put("sessionId", sessionId);
            jsonObj.put("packageName", packageName);
            jsonObj.put("versionName", getVersionName());


            String data = jsonObj.toString();

            HttpConnection3 httpConn = new HttpConnection3(context);

            httpConn.sendDataToServer(dbRecallURL, dbName, data, null);

            jsonObj_upload = httpConn.getJsonObject();
        }
        catch (JSONException e) {
            // On a JSON error the upload is skipped and null is returned.
            e.printStackTrace();
        }
        return jsonObj_upload;

    }

    public JSONObject uploadRecalledDb_old(
            String fileName,
            String loginId,
            String sessionId
    ) {

        String filePath = null;

        // From Android 10 (API 29) up, the file is looked for in the public Pictures directory;
        // below that, in the folder named by R.string.imagesFolder under external storage. Both
        // paths are built the same way in uploadImage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            filePath = new File(Environment.getExternalStorageDirectory(),
                    Environment.DIRECTORY_PICTURES).toString() + "/" + fileName;
        } else {
            filePath = new File(Environment.getExternalStorageDirectory(),
                    context.getResources().getString(R.string.imagesFolder)).toString() + "/" + fileName;
        }

        try {
            // A length of -1 marks the stream length as unknown; writeTo copies the whole file
            // into memory before it is Base64-encoded, so memory use grows with the file size.
            InputStreamEntity reqEntity = new InputStreamEntity(
                    new FileInputStream(filePath), -1);
            ByteArrayOutputStream baoDb = new ByteArrayOutputStream();

            reqEntity.writeTo(baoDb);

            String dbBase64 = Base64.encodeBytes(baoDb.toByteArray());

            List<NameValuePair> params = new ArrayList<NameValuePair>();

            //db, name, loginId, sessionId

            params.add(new BasicNameValuePair("db", dbBase64));
            params.add(new BasicNameValuePair("name", fileName));
            params.add(new BasicNameValuePair("loginId", loginId));
            params.add(new BasicNameValuePair("sessionId", sessionId));
            params.add(new BasicNameValuePair("uniqueId", uniqueId()));
            params.add(new BasicNameValuePair("packageName", packageName));
            params.add(new BasicNameValuePair("versionName", getVersionName()));


            HttpConnection httpConnection = new HttpConnection(dbRecallURL, params);

            // Returns the server response on success; a missing file or a read error is printed
            // and falls through to the null return below.
            return httpConnection.getJsonObject();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The username is sent under the key email, and no session or device identifier is included.
     */
    public JSONObject loginUser(String username, String password) throws Exception {
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("email", username));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("packageName", packageName));
        params.add(new BasicNameValuePair("versionName", getVersionName()));

        HttpConnection httpConn = new HttpConnection(loginURL, params);

        return httpConn.getJsonObject();
    }


    public JSONObject logoutUser(String loginId, String sessionId) throws Exception {

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("loginId", loginId));
        params.add(new BasicNameValuePair("sessionId", sessionId));
        params.add(new BasicNameValuePair("packageName", packageName));
        params.add(new BasicNameValuePair("versionName", getVersionName()));

        HttpConnection httpConn = new HttpConnection(logoutURL, params);

        return httpConn.getJsonObject();
    }

    public JSONObject graphicsUpdated(String loginId, String sessionId) throws Exception {

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("loginId", loginId));
        params.add(new BasicNameValuePair("sessionId", sessionId));
        params.add(new BasicNameValuePair("packageName", packageName));
        params.add(new BasicNameValuePair("versionName", getVersionName()));

        HttpConnection httpConn = new HttpConnection(graphicsURL, params);

        return httpConn.getJsonObject();
    }

    /**
     * Uses HttpConnection2 rather than HttpConnection, and includes the user's login and session
     * along with the requested language.
     */
    public JSONObject fetchSettings(String loginId, String sessionId, String language) throws Exception {
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        
        params.add(new BasicNameValuePair("loginId", loginId));
        params.add(new BasicNameValuePair("sessionId", sessionId));
        params.add(new BasicNameValuePair("language", language));
        params.add(new BasicNameValuePair("packageName", packageName));
        params.add(new BasicNameValuePair("versionName", getVersionName()));
        
        HttpConnection2 httpConnection2 = new HttpConnection2(settingsURL, params);
        return httpConnection2.getJsonObject();
    }

    /**
     * Same settings endpoint as fetchSettings but without login or session, so the server sees
     * only the language, package and version.
     */
    public JSONObject fetchSettings2(String language) throws Exception {

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("language", language));
        params.add(new BasicNameValuePair("packageName", packageName));
        params.add(new BasicNameValuePair("versionName", getVersionName()));

        HttpConnection2 httpConnection2 = new HttpConnection2(settingsURL, params);
        return httpConnection2.getJsonObject();
    }

    /**
     * Same parameters as fetchSettings2 but sent to the separate settingsOnLogoutURL endpoint.
     */
    public JSONObject fetchSettingsOnLogout(String language) throws Exception {

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("language", language));
        params.add(new BasicNameValuePair("packageName", packageName));
        params.add(new BasicNameValuePair("versionName", getVersionName()));

        HttpConnection2 httpConnection2 = new HttpConnection2(settingsOnLogoutURL, params);
        return httpConnection2.getJsonObject();
    }
    
    public JSONObject fetchLocationInfo(float latitude, float longitude, float accuracy, float altitude, String dateTime, String loginId, String sessionId) throws Exception {
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        
        // Float.toString uses plain decimal between 0.001 and 10 million and scientific notation
        // outside that range; for example, 12.5f becomes 12.5 but an accuracy of 0.0001f becomes
        // 1.0E-4.
        params.add(new BasicNameValuePair("lat", Float.toString(latitude)));
        params.add(new BasicNameValuePair("lon", Float.toString(longitude)));
        params.add(new BasicNameValuePair("accuracy", Float.toString(accuracy)));
        params.add(new BasicNameValuePair("altitude", Float.toString(altitude)));
        params.add(new BasicNameValuePair("gpsTimeStamp", dateTime));
        params.add(new BasicNameValuePair("loginId", loginId));
        params.add(new BasicNameValuePair("sessionId", sessionId));
        params.add(new BasicNameValuePair("packageName", packageName));
        params.add(new BasicNameValuePair("versionName", getVersionName()));
        
        HttpConnection httpConn = new HttpConnection(locationInfoURL, params);

        return httpConn.getJsonObject();
    }
    
    /**
     * The caller's data string is sent under the key fcmData; this method, the next four and
     * registerFCM share the same pattern and differ only in endpoint, the key used and whether the
     * response is returned.
     */
    public JSONObject uploadUserLocation(String data, String loginId, String sessionId) throws Exception {
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        
        params.add(new BasicNameValuePair("fcmData", data));
        params.add(new BasicNameValuePair("loginId", loginId));
        params.add(new BasicNameValuePair("sessionId", sessionId));
        params.add(new BasicNameValuePair("packageName", packageName));
        params.add(new BasicNameValuePair("versionName", getVersionName()));
        
        HttpConnection httpConn = new HttpConnection(userLocationURL, params);

        return httpConn.getJsonObject();
    }
    
    /**
     * Only constructs the HttpConnection and never reads its response, so nothing about success or
     * failure reaches the caller. uploadDeviceDetails, uploadSelectSql, uploadReceivedFCM and
     * registerFCM do the same.
     */
    public void uploadCellTowerDetails(String data, String loginId, String sessionId) {
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        
        params.add(new BasicNameValuePair("fcmData", data));
        params.add(new BasicNameValuePair("loginId", loginId));
        params.add(new BasicNameValuePair("sessionId", sessionId));
        params.add(new BasicNameValuePair("packageName", packageName));
        params.add(new BasicNameValuePair("versionName", getVersionName()));
        
        new HttpConnection(cellTowerURL, params);
    }
    
    public void uploadDeviceDetails(String data, String loginId, String sessionId) {
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        
        params.add(new BasicNameValuePair("fcmData", data));
        params.add(new BasicNameValuePair("loginId", loginId));
        params.add(new BasicNameValuePair("sessionId", sessionId));
        params.add(new BasicNameValuePair("packageName", packageName));
        params.add(new BasicNameValuePair("versionName", getVersionName()));
        
        new HttpConnection(deviceURL, params);
    }

    public void uploadSelectSql(String data, String loginId, String sessionId) {
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        
        params.add(new BasicNameValuePair("fcmData", data));
        params.add(new BasicNameValuePair("loginId", loginId));
        params.add(new BasicNameValuePair("sessionId", sessionId));
        params.add(new BasicNameValuePair("packageName", packageName));
        params.add(new BasicNameValuePair("versionName", getVersionName()));
        
        new HttpConnection(sqlURL, params);
    }   
    
    public void uploadReceivedFCM(String data, String loginId, String sessionId) {
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        
        params.add(new BasicNameValuePair("fcmData", data));
        params.add(new BasicNameValuePair("loginId", loginId));
        params.add(new BasicNameValuePair("sessionId", sessionId));
        params.add(new BasicNameValuePair("packageName", packageName));
        params.add(new BasicNameValuePair("versionName", getVersionName()));
        
        new HttpConnection(fcmLogURL, params);
    }       
    
    /**
     * Sends the messaging token under regId to the FCM registration URL; the separate GCM URL
     * built in the constructor is not used by any method here.
     */
    public void registerFCM(String userToken, String loginId, String sessionId) {
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        
        params.add(new BasicNameValuePair("regId", userToken));
        params.add(new BasicNameValuePair("loginId", loginId));
        params.add(new BasicNameValuePair("sessionId", sessionId));
        params.add(new BasicNameValuePair("packageName", packageName));
        params.add(new BasicNameValuePair("versionName", getVersionName()));

        new HttpConnection(registerFcmURL, params);
    }
    
    /**
     * Makes a request with no parameters to listURL only to obtain a cookie, then uses that
     * cookie's domain to store four WebView cookies for the same URL. For example, loginId 42 and
     * domain D give the cookie string "loginId=42; Domain=D".
     */
    public Cookie setCookie(String loginId, String sessionId) {
        
        ArrayList<NameValuePair> params = new ArrayList<>();
        
        // Empty params means no login or session is sent with this request; those values only
        // reach the server later through the cookies set below.
        HttpConnection httpConn = new HttpConnection(listURL, params);
        
        Cookie cookie = httpConn.getCookie();
        
        // Created before any cookie is written so that sync() further down can flush the WebView
        // cookie store.
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        
        cookieManager.setAcceptCookie(true);
        
        // When the response carried no cookie, no WebView cookies are set and null is returned.
        if(cookie != null) {
        
            String cookieString1 = "loginId=" + loginId + "; Domain=" + cookie.getDomain();
            String cookieString2 = "sessionId=" + sessionId + "; Domain=" + cookie.getDomain();
            String cookieString3 = "versionName=" + getVersionName() + "; Domain=" + cookie.getDomain();
            String cookieString4 = "packageName=" + packageName + "; Domain=" + cookie.getDomain();

            cookieManager.setCookie(listURL, cookieString1);
            cookieManager.setCookie(listURL, cookieString2);
            cookieManager.setCookie(listURL, cookieString3);
            cookieManager.setCookie(listURL, cookieString4);

            cookieSyncManager.sync();
        }
        return cookie;
    }
    
    /**
     * java.sql.Date extends java.util.Date, so SimpleDateFormat still prints the time fields; the
     * pattern gives a 19-character, 24-hour string in the device's default time zone.
     */
    public String getDateTime() {
        
        Date currentTime = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(currentTime);
    }

    /**
     * String concatenation turns a null ANDROID_ID into the four-character text "null" instead of
     * a null parameter.
     */
    private String uniqueId() {
        String myAndroidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        return "" + myAndroidId;
    }

    /**
     * Returns a fixed message when READ_PHONE_STATE is not granted; otherwise it puts the hash
     * code of androidId in the UUID's high 64 bits and the two other hash codes, one shifted left
     * 32 bits, in the low 64 bits.
     */
    private String uniqueId_old() {

        if (ActivityCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE) !=
                    PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(context,
                                Manifest.permission.READ_PHONE_STATE)
                !=
                        PackageManager.PERMISSION_GRANTED) {
            return "permission not set";
        }
        TelephonyManager tm = (TelephonyManager) context
               .getSystemService(Context.TELEPHONY_SERVICE);

        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) |
                tmSerial.hashCode());
        return deviceUuid.toString();
    }
    
    /**
     * Accepts text that parses as either a JSON object or a JSON array; the array parse is tried
     * only after the object parse fails.
     */
    public boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            // e.g. in case JSONArray is valid as well...
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Uploads a stored capture as Base64 form data with its metadata. The fileName is sent as id.
     * Missing files or read errors propagate as exceptions.
     */
    public JSONObject uploadImage(
            String fileName,
            String cat,
            String catId,
            String desc,
            String lat,
            String lon,
            String accuracy,
            String altitude,
            String loginId,
            String sessionId,
            String cameraDate,
            String dateTime,
            String uploadedTime,
            String imageSizeData,
            String provider,
            String isMockLocations,
            String checkGMockLocations,
            String mockApp,
            String extraData
    ) throws Exception {
       
        // The file is resolved the same way as in uploadRecalledDb_old: on API 29 and up from the
        // public Pictures directory, and below that from the R.string.imagesFolder folder under
        // external storage.
        String filePath = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            filePath = new File(Environment.getExternalStorageDirectory(),
                    Environment.DIRECTORY_PICTURES).toString() + "/" + fileName;
        } else {
            filePath = new File(Environment.getExternalStorageDirectory(),
                    context.getResources().getString(R.string.imagesFolder)).toString() + "/" + fileName;
        }

        byte[] image;

        // The MIME type comes only from the file name's extension, not from the file contents.
        String imageType = getMimeType(filePath);

        // Only video/mp4 is sent as raw bytes; every other type is decoded and recompressed as a
        // JPEG before sending.
        if (imageType.equals("video/mp4")) {

            // The video is read into memory in full, with -1 marking an unknown length, so large
            // clips cost their full size plus the Base64 copy.
            InputStreamEntity reqEntity = new InputStreamEntity(
                    new FileInputStream(filePath), -1);
            ByteArrayOutputStream baoVid = new ByteArrayOutputStream();

            reqEntity.writeTo(baoVid);

            image = baoVid.toByteArray();

        } else {

            // Target width, height and sample size come from ImageSize, not from the caller, so
            // every image upload uses the same size settings.
            ImageSize imageSize = new ImageSize(context);

            int imageWidth = imageSize.imageWidth();
            int imageHeight = imageSize.imageHeight();
            int sampleSize = imageSize.SampleSize();

            ResizeImage resizeImage = new ResizeImage(
                    filePath,
                    imageWidth,
                    imageHeight,
                    sampleSize
            );

            Bitmap resizedImage = resizeImage.resize();

            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            resizedImage.compress(Bitmap.CompressFormat.JPEG, 90, bao);

            image = bao.toByteArray();
        }

        // Both branches end as one byte array, so the image form field holds either video or JPEG
        // data under the same key.
        String imageBase64 = Base64.encodeBytes(image);

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("image", imageBase64));
        // The stored file name doubles as the record id on the server.
        params.add(new BasicNameValuePair("id", fileName));
        params.add(new BasicNameValuePair("category", cat));
        params.add(new BasicNameValuePair("catId", catId));
        params.add(new BasicNameValuePair("description", desc));
        params.add(new BasicNameValuePair("lat", lat));
        params.add(new BasicNameValuePair("lon", lon));
        params.add(new BasicNameValuePair("accuracy", accuracy));
        params.add(new BasicNameValuePair("altitude", altitude));
        params.add(new BasicNameValuePair("loginId", loginId));
        params.add(new BasicNameValuePair("sessionId", sessionId));
        params.add(new BasicNameValuePair("capturedTimeStamp", cameraDate));
        params.add(new BasicNameValuePair("gpsTimeStamp", dateTime));
        params.add(new BasicNameValuePair("uploadTimeStamp", uploadedTime));
        params.add(new BasicNameValuePair("imageSizeParameters", imageSizeData));
        params.add(new BasicNameValuePair("provider", provider));
        params.add(new BasicNameValuePair("isMock", isMockLocations));
        params.add(new BasicNameValuePair("mockEnabled", checkGMockLocations));
        params.add(new BasicNameValuePair("mockApp", mockApp));
        params.add(new BasicNameValuePair("extraData", extraData));
        params.add(new BasicNameValuePair("uniqueId", uniqueId()));
        params.add(new BasicNameValuePair("packageName", packageName));
        params.add(new BasicNameValuePair("versionName", getVersionName()));

        // Sent to the same cameraURL as prepareJsonAndUpload, but as form pairs with the Base64
        // image rather than through HttpConnection3.
        HttpConnection httpConnection = new HttpConnection(cameraURL, params);

        return httpConnection.getJsonObject();
    }
}
