/*
 * Wraps the app's private MY_SHARED_PREF preferences file. The constructor copies each known
 * string key into a public field once, and the other methods write or delete keys. The fields are
 * a snapshot: SavePreferences and the remove methods change only the stored file, so a caller must
 * build a new Sessions to see the new values. A key that was never saved leaves its field null.
 */
package com.britelio.cramat_lib.library;

import android.content.Context;
import android.content.SharedPreferences;

public class Sessions {

    private Context context;
    /**
     * The same preferences object serves the reads in the constructor and every later edit.
     */
    private SharedPreferences sharedPreferences;
    public String versionName;
    public String loginId;
    public String loginType;
    public String sessionId;
    public String dashboardMessage;
    public String imageWidth;
    public String imageHeight;
    public String videoWidth;
    public String videoHeight;
    public String videoBitRate;
    public String videoFrameRate;
    public String videoTimer;
    public String lastKnownLocation;
    public String minAccuracy;
    public String maxAccuracy;
    public String locationInfo;
    public String locationInfoTimer;
    public String hash;
    public String sharingMessage;
    public String uploadNotification;
    public String uploadUrl;
    public String syncOnRequest;
    public String isSynced;
    public String loginEmail;
    public String refreshDashboard;
    public String userLocationTimer;
    public String startHourTracking;
    public String endHourTracking;
    public String uploadLimit;
    public String lastDT;
    public String language;
    public String sideMenuCats;
    public String currentVersion;
    public String upgrade;
    public String sessionLoginId;
    public String cityName;
    public String message;

    public Sessions(Context context){
        this.context = context;
        // Every Sessions instance opens this same file, so values saved through one instance are
        // read by the next one built.
        sharedPreferences=this.context.getSharedPreferences("MY_SHARED_PREF",Context.MODE_PRIVATE);
        // With a default of null, a key that was never saved reads as null, not as an empty
        // string. Every field is a String, so numbers such as widths, rates or timers must be
        // parsed by the caller.
        versionName=sharedPreferences.getString("VERSION_NAME",null);
        loginId=sharedPreferences.getString("LOGIN_ID",null);
        loginType=sharedPreferences.getString("LOGIN_TYPE",null);
        sessionId=sharedPreferences.getString("SESSION_ID",null);
        dashboardMessage=sharedPreferences.getString("DASHBOARD_MESSAGE",null);
        imageWidth=sharedPreferences.getString("IMAGE_WIDTH",null);
        imageHeight=sharedPreferences.getString("IMAGE_HEIGHT",null);
        videoWidth=sharedPreferences.getString("VIDEO_WIDTH",null);
        videoHeight=sharedPreferences.getString("VIDEO_HEIGHT",null);
        videoBitRate=sharedPreferences.getString("VIDEO_BIT_RATE",null);
        videoFrameRate=sharedPreferences.getString("VIDEO_FRAME_RATE",null);
        videoTimer=sharedPreferences.getString("VIDEO_TIMER",null);
        lastKnownLocation=sharedPreferences.getString("LAST_KNOWN_LOCATION",null);
        minAccuracy=sharedPreferences.getString("MIN_ACCURACY",null);
        maxAccuracy=sharedPreferences.getString("MAX_ACCURACY",null);
        locationInfo=sharedPreferences.getString("LOCATION_INFO",null);
        locationInfoTimer=sharedPreferences.getString("LOCATION_INFO_TIMER",null);
        hash=sharedPreferences.getString("HASH",null);
        sharingMessage=sharedPreferences.getString("SHARING_MESSAGE",null);
        uploadNotification=sharedPreferences.getString("UPLOAD_NOTIFICATION",null);
        uploadUrl=sharedPreferences.getString("UPLOAD_URL",null);
        syncOnRequest=sharedPreferences.getString("SYNC_ON_REQUEST",null);
        isSynced=sharedPreferences.getString("IS_SYNCED",null);
        // The field name and the key differ here: loginEmail is read from EMAIL_ID.
        loginEmail=sharedPreferences.getString("EMAIL_ID",null);
        refreshDashboard=sharedPreferences.getString("REFRESH_DASHBOARD",null);
        userLocationTimer=sharedPreferences.getString("USER_LOCATION_TIMER",null);
        startHourTracking=sharedPreferences.getString("START_HOUR_TRACKING",null);
        endHourTracking=sharedPreferences.getString("END_HOUR_TRACKING",null);
        uploadLimit=sharedPreferences.getString("UPLOAD_LIMIT",null);
        lastDT=sharedPreferences.getString("LAST_DT",null);
        language=sharedPreferences.getString("LANGUAGE",null);
        sideMenuCats=sharedPreferences.getString("SIDE_MENU_CATS",null);
        currentVersion=sharedPreferences.getString("CURRENT_VERSION",null);
        upgrade=sharedPreferences.getString("UPGRADE",null);
        sessionLoginId =sharedPreferences.getString("SESSION_LOGIN_ID",null);
        cityName=sharedPreferences.getString("CITY_NAME",null);
        message=sharedPreferences.getString("MESSAGE",null);
    }

    /**
     * Only the null check counts, so any stored SESSION_ID passes, even an empty one. A save or
     * removal made after construction is not seen until a new instance is built.
     */
    public boolean validateSession(){
        if(sessionId==null){
            return false;
        }else{
            return true;
        }
    }

    /**
     * commit writes synchronously on the calling thread, and its success result is ignored. The
     * matching public field is not updated. Passing a null value removes the key.
     */
    public  void SavePreferences(String key, String value){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key,value);
        editor.commit();
    }

    /**
     * clear empties the whole file on commit, so every key is gone afterwards, not just the two
     * session keys. A new instance then reads all fields as null, and validateSession returns
     * false.
     */
    public void removeSharedPreferences(){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("SESSION_LOGIN_ID");
        editor.remove("SESSION_ID");
        editor.clear();
        editor.commit();
    }

    /**
     * Three of these keys (SESSION_LOGIN_ID, CITY_NAME, MESSAGE) are still read by the
     * constructor, so after this runs those fields come back null in later instances.
     */
    private void removeUnusedVariables(){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("SESSION_LOGIN_ID");
        editor.remove("CITY_NAME");
        editor.remove("MESSAGE");
        editor.remove("SYNC_CATS_ON_REQUEST");
        editor.remove("SYNC_SETTINGS_ON_REQUEST");
        editor.remove("LAST_TIME");
        editor.remove("CAMERA_STAGES");
        editor.remove("CAMERA_STAGES_TITLE");
        editor.remove("TOP_HEADING");
        editor.remove("WEBVIEW_CATS");
        editor.commit();
    }

    /**
     * Runs as two separate commits: the cleanup above first, then the session message and hash
     * keys. SESSION_ID and LOGIN_ID stay, so validateSession on a new instance still passes.
     */
    public void removeSessionVars(){
        removeUnusedVariables();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("HASH");
        editor.remove("DASHBOARD_MESSAGE");
        editor.remove("SHARING_MESSAGE");
        editor.remove("SYNC_ON_REQUEST");
        editor.commit();
    }

}
