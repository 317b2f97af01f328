package com.britelio.cramat_lib.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.britelio.cramat_lib.activities.ActivityMain;
import com.britelio.cramat_lib.db.DBCategory;
import com.britelio.cramat_lib.settings.AddCats;

import org.json.JSONObject;

/**
 * Closes the session on the server off the main thread. On a reply the session is cleared, the
 * logged-out categories and version fields are refreshed, and ActivityMain opens as a logged-out
 * user. Without a reply the user is told and the session stays as it was.
 */
public class Logout {
	private Activity activity;
	private Sessions sessions;
	private JSONObject jsonObject;
	
	public Logout(Activity activity){
		this.activity = activity;
		sessions = new Sessions(this.activity);
		thread();
	}
	
	private void thread(){
		// handler to update UI
		final Handler handler = new Handler();
		Thread thread = new Thread(){
			public void run(){
				logout();
				Runnable afterLogout = new Runnable(){
					public void run(){
						openNextScreen();
					}
				};
				handler.post(afterLogout);
			}
		};
		thread.start();
	}
	
	private void logout(){
		jsonObject = null;
		try{
			jsonObject = new UserFunctions(activity).logoutUser(sessions.loginId, sessions.sessionId);
			if(jsonObject != null){
				sessions.removeSharedPreferences();
				// The fields of sessions keep the values read before the clear, so this is the
				// language the user had.
				storeSettingsOnLogout(sessions.language);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Only what a logged-out user sees is stored: the categories and the version fields. Nothing
	 * changes when no reply comes.
	 */
	private void storeSettingsOnLogout(String language){
		try{
			// A new instance, because the session's upload URL was just cleared.
			JSONObject settingsJson = new UserFunctions(activity).fetchSettingsOnLogout(language);
			if(settingsJson != null){
				DBCategory dbObj = new DBCategory(activity);
				dbObj.open();
				// The cases and forms of the user who left are dropped with the categories.
				dbObj.dropAndCreateCategoriesTable();
				dbObj.close();
				new AddCats(activity).process(settingsJson);
				
				JSONObject settingsObj = settingsJson.getJSONObject("settings");
				Sessions newSessions = new Sessions(activity);
				newSessions.SavePreferences("CURRENT_VERSION", settingsObj.getString("currentVersion"));
				newSessions.SavePreferences("UPGRADE", settingsObj.getString("upgrade"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void openNextScreen(){
		if(jsonObject != null){
			Intent intent = new Intent(activity.getApplicationContext(), ActivityMain.class);
			// The logged-in screens left in the task are closed, so back does not return to them.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activity.startActivity(intent);
		}else{
			Toast.makeText(activity.getApplicationContext(), "Logout failed, please check your internet connection and try again", Toast.LENGTH_LONG).show();
		}
		activity.finish();
	}
}
