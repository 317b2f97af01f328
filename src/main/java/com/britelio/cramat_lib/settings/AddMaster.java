/*
 * Loads the "master" array into DBMaster with one insertRecords call per element, the same insert
 * AddCatsFCM exposes directly.
 */
package com.britelio.cramat_lib.settings;

import android.content.Context;

import com.britelio.cramat_lib.db.DBMaster;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddMaster {
	private Context context;
	
	public AddMaster(Context context){
		this.context= context;
	}
	
	public void process(JSONObject jsonObject){
		JSONArray jsonArr = null;
		try{
			jsonArr = jsonObject.getJSONArray("master");
			// An empty array stores nothing; a bad element stops the loop and leaves earlier rows
			// stored.
			if(jsonArr.length() != 0){
				int catId;
				String categoryName;
				String description;
				String master;
				String formId;
				String visible;
				
				for(int i = 0 ; i < jsonArr.length() ; i++){
					jsonObject = jsonArr.getJSONObject(i);
					// JSON keys map onto differently named parameters: "status" goes in as
					// description, "extras" as master and "cameraButtons" as visible, so renaming
					// either side must keep this pairing.
					catId = 		jsonObject.getInt("id");
					categoryName =	jsonObject.getString("name");
					description =	jsonObject.getString("status");
					master =		jsonObject.getString("extras");
					formId =		jsonObject.getString("formId");
					visible =		jsonObject.getString("cameraButtons");
					
					storeData(catId, categoryName, description, master, formId, visible);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void storeData(int catId, String categoryName, String description, String master, String formId, String visible){
		DBMaster dbObj = null;
		try{
			dbObj = new DBMaster(this.context);
			dbObj.open();
			dbObj.insertRecords(catId, categoryName, description, master, formId, visible);
			dbObj.close();
		}finally{
			dbObj = null;
		}
	}
}
