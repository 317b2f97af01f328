/*
 * Fetches the settings response from the server and, when its hash differs from the stored one or
 * a sync is requested, rebuilds local category data and session settings from it. fetchData runs
 * on the calling thread. The two thread methods run it in the background, and one of them then
 * starts DashboardThread on the thread that called it. checkHash decides whether to sync.
 * dropCreateTables recreates the category table, runs the Add processors and records the new hash.
 */
package com.britelio.cramat_lib.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.britelio.cramat_lib.dashboard.DashboardThread;
import com.britelio.cramat_lib.db.DBCategory;
import com.britelio.cramat_lib.library.Sessions;
import com.britelio.cramat_lib.library.UserFunctions;

import org.json.JSONObject;

public class Settings{
	private Context context;
	private JSONObject jsonObject = null;
	private String hash;
	private Sessions sessions;

	public Settings(Context context){
		this.context= context;
		sessions = new Sessions(this.context);
	}
	
	public void threadToFetchServerData(){
		Thread thread = new Thread() {
			public void run() {
				fetchData();
			}
		};
		thread.start();
	}

	/**
	 * The Handler binds to the calling thread's Looper, so call this from a thread that has one,
	 * such as the main thread; context must be an Activity for the cast when the dashboard starts.
	 */
	public void threadToFetchServerDataAndOpenDashboard(){
		// handler to update UI
		final Handler handler = new Handler();
		Thread thread = new Thread() {
			public void run() {
				fetchData();
				Runnable startDashboard = new Runnable() {
					public void run() {
						// start the dashboard thread
						new DashboardThread((Activity)context);
					}
				};
				// Posted even when fetchData failed, since fetchData catches its own exceptions.
				handler.post(startDashboard);
			}
		};
		thread.start();
	}
	
	public void fetchData(){
		jsonObject = null;
		try{
			jsonObject = new UserFunctions(context).fetchSettings(sessions.loginId, sessions.sessionId, sessions.language);
			
			// A null response skips syncing and leaves stored data as is.
			if(jsonObject != null){
				checkHash();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void checkHash(){
		try {
			JSONObject hashObj = jsonObject.getJSONObject("hash");
			if(hashObj.length() != 0){
				hash = null;    // reset variable
				hash = hashObj.getString("name");
				// Sync is skipped only when the stored hash equals the new one and syncOnRequest
				// is set to something other than Y: same hash with N returns, same hash with Y or
				// null resyncs, and a changed or unstored hash always resyncs.
				Sessions sessions = new Sessions(context);
				
				// check if hash has changed
				if(sessions.hash != null && sessions.hash.equals(hash)){
					// hash has not changed
					if(sessions.syncOnRequest != null && !sessions.syncOnRequest.equals("Y")){
						// don't sync
						return;
					}
				}

				dropCreateTables();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void dropCreateTables(){
		DBCategory dbObj = null;
		try{
			dbObj = new DBCategory(this.context);
			dbObj.open();
			// The categories table is dropped and recreated before any inserts, so rows from the
			// previous sync do not remain.
			dbObj.dropAndCreateCategoriesTable();
			dbObj.close();
			
			// check if session exists then store the data
			if(sessions.validateSession()){
				// With a session, all processors run in this order; AddGraphics continues on its
				// own thread and may finish after the hash is saved below.
				new AddMaster(this.context).process(jsonObject);
				new AddCats(this.context).process(jsonObject);
				new AddCities(this.context).process(jsonObject);
				new AddCityCats(this.context).process(jsonObject);
				new AddFormFields(this.context).process(jsonObject);
				new AddToSession(this.context).process(jsonObject);
				new AddGraphics(this.context).process(jsonObject);
			}else{
				// store only the categories
				new AddCats(this.context).process(jsonObject);
			}
			
            // Save hash to the Session
			Sessions sessions = new Sessions(context);
			sessions.SavePreferences("HASH", hash);
			// Resetting SYNC_ON_REQUEST to N makes the next fetch with the same hash skip syncing.
			sessions.SavePreferences("SYNC_ON_REQUEST", "N");
			sessions.SavePreferences("IS_SYNCED", "Y");
			sessions.SavePreferences("VERSION_NAME", new UserFunctions(context).getVersionName());

			// store version info when not logged in
			if(!sessions.validateSession()){
				// AddToSession did not run without a session, so the version fields are copied
				// here directly.
				JSONObject settingsObj = jsonObject.getJSONObject("settings");
				String currentVersion = settingsObj.getString("currentVersion");
				String upgrade = settingsObj.getString("upgrade");
				sessions.SavePreferences("CURRENT_VERSION", currentVersion);
				sessions.SavePreferences("UPGRADE", upgrade);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			dbObj = null;
		}
	}
}
