/*
 * Moves the "settings" object of a settings response, plus the top-level sideMenuCats array, into
 * the session preferences. process reads every value into fields first. Then removeVars clears the
 * old session variables and setSessionVariables writes the new ones. The sideMenuCats and graphics
 * helpers catch their own errors and return null. A missing key inside settings throws and aborts
 * the whole update.
 */
package com.britelio.cramat_lib.settings;

import android.content.Context;

import com.britelio.cramat_lib.library.Sessions;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddToSession{
	private Context context;
	private String currentVersion;
	private String upgrade;
	private String dashboardMessage;
	private String imageWidth;
	private String imageHeight;
	private String videoWidth;
	private String videoHeight;
	private String videoBitRate;
	private String videoFrameRate;
	private String videoTimer;
	private String sideMenuCats; //array
	private String graphics; //array
	private String lastKnownLocation;
	private String minAccuracy;
	private String maxAccuracy;
	private String locationInfo;
	private String locationInfoTimer;
	private String sharingMessage;
	private String uploadNotification;
	private String uploadUrl;
	private String userLocationTimer;
	private String startHourTracking;
	private String endHourTracking;
	private String uploadLimit;
	
	public AddToSession(Context context){
		this.context= context;
	}
	
	public void process(JSONObject jsonObject){
		JSONObject settingsObj = null;
		
		try {
			settingsObj = jsonObject.getJSONObject("settings");
			// An empty settings object changes nothing; the stored preferences keep their earlier
			// values.
			if(settingsObj.length() != 0){
				dashboardMessage = null;
				imageWidth = null;
				imageHeight = null;
				videoWidth = null;
				videoHeight = null;
				videoBitRate = null;
				videoFrameRate = null;
				videoTimer = null;
				sharingMessage =null;
				
				// These two arrays come from the top-level response, not from settingsObj, and are
				// kept as JSON text.
				sideMenuCats = sideMenuCats(jsonObject);
				graphics = graphics(jsonObject);
				dashboardMessage = settingsObj.getString("dashboardMessage");
				imageWidth = 		settingsObj.getString("imageWidth");
				imageHeight =		settingsObj.getString("imageHeight");
				videoWidth =		settingsObj.getString("videoWidth");
				videoHeight =		settingsObj.getString("videoHeight");
				videoBitRate =		settingsObj.getString("videoBitRate");
				videoFrameRate =	settingsObj.getString("videoFrameRate");
				videoTimer =		settingsObj.getString("videoTimer");
				lastKnownLocation =	settingsObj.getString("lastKnownLocation");
				minAccuracy =		settingsObj.getString("minAccuracy");
				maxAccuracy = 		settingsObj.getString("maxAccuracy");
				locationInfo =		settingsObj.getString("locationInfo");
				locationInfoTimer =	settingsObj.getString("locationInfoTimer");
				sharingMessage =	settingsObj.getString("sharingMessage");
				uploadNotification =settingsObj.getString("uploadNotification");
				uploadUrl =			settingsObj.getString("uploadUrl");
				userLocationTimer =	settingsObj.getString("userLocationTimer");
				startHourTracking =	settingsObj.getString("startHourTracking");
				endHourTracking =	settingsObj.getString("endHourTracking");
				uploadLimit = 		settingsObj.getString("uploadLimit");
				currentVersion = 	settingsObj.getString("currentVersion");
				upgrade = 			settingsObj.getString("upgrade");
				
				// Clearing runs only after every getString above has succeeded, so a settings
				// object missing any key leaves the old session values in place instead of
				// emptied.
				removeVars();
				setSessionVariables();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the array's JSON text, for example "[1,2]" for a two-number array, or null when the
	 * key is missing or not an array; the error is printed, not thrown.
	 */
	private String sideMenuCats(JSONObject jsonObject){
		String sideMenuCats = null;
		try{
			JSONArray jsonArr = jsonObject.getJSONArray("sideMenuCats");
			sideMenuCats = jsonArr.toString();
		}catch(Exception e){
			e.printStackTrace();
		}
		return sideMenuCats;
	}
	
	/**
	 * Works like sideMenuCats, for the graphics array.
	 */
	private String graphics(JSONObject jsonObject){
		String graphics = null;
		try{
			JSONArray jsonArr = jsonObject.getJSONArray("graphics");
			graphics = jsonArr.toString();
		}catch(Exception e){
			e.printStackTrace();
		}
		return graphics;
	}
	
	/**
	 * Saves each value under a fixed upper-case key; SIDE_MENU_CATS receives null when
	 * sideMenuCats found no array.
	 */
	private void setSessionVariables(){
		Sessions sessions = new Sessions(this.context);
		sessions.SavePreferences("DASHBOARD_MESSAGE", 	dashboardMessage);
		sessions.SavePreferences("IMAGE_WIDTH", 		imageWidth);
		sessions.SavePreferences("IMAGE_HEIGHT", 		imageHeight);
		sessions.SavePreferences("VIDEO_WIDTH", 		videoWidth);
		sessions.SavePreferences("VIDEO_HEIGHT", 		videoHeight);
		sessions.SavePreferences("VIDEO_BIT_RATE", 		videoBitRate);
		sessions.SavePreferences("VIDEO_FRAME_RATE", 	videoFrameRate);
		sessions.SavePreferences("VIDEO_TIMER", 		videoTimer);
		sessions.SavePreferences("LAST_KNOWN_LOCATION",	lastKnownLocation);
		sessions.SavePreferences("MIN_ACCURACY", 		minAccuracy);
		sessions.SavePreferences("MAX_ACCURACY",		maxAccuracy);
		sessions.SavePreferences("LOCATION_INFO", 		locationInfo);
		sessions.SavePreferences("LOCATION_INFO_TIMER", locationInfoTimer);
		sessions.SavePreferences("SHARING_MESSAGE", 	sharingMessage);
		sessions.SavePreferences("UPLOAD_NOTIFICATION",	uploadNotification);
		sessions.SavePreferences("UPLOAD_URL", 			uploadUrl);
		sessions.SavePreferences("USER_LOCATION_TIMER", userLocationTimer);
		sessions.SavePreferences("START_HOUR_TRACKING", startHourTracking);
		sessions.SavePreferences("END_HOUR_TRACKING", 	endHourTracking);
		sessions.SavePreferences("UPLOAD_LIMIT", 		uploadLimit);
		sessions.SavePreferences("SIDE_MENU_CATS", 		sideMenuCats);
		sessions.SavePreferences("CURRENT_VERSION", 	currentVersion);
		sessions.SavePreferences("UPGRADE", 			upgrade);
	}
	
	/**
	 * Delegates the clearing to Sessions.removeSessionVars on a new Sessions instance.
	 */
	private void removeVars(){
		Sessions sessions = new Sessions(this.context);
		sessions.removeSessionVars();
	}
}
