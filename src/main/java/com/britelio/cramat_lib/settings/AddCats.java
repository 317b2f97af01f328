/*
 * Copies the "cats" array of a settings response into the category table, one DBCategory insert
 * per element, with its eight fields passed through unchanged.
 */
package com.britelio.cramat_lib.settings;

import android.content.Context;

import com.britelio.cramat_lib.db.DBCategory;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddCats {
	private Context context;
	
	public AddCats(Context context){
		this.context= context;
	}
	
	public void process(JSONObject jsonObject){
		JSONArray jsonArr = null;
		try {
			jsonArr = jsonObject.getJSONArray("cats");
			// An empty array stores nothing; a missing key or wrong type in any element throws,
			// ending the loop with earlier rows already inserted and the error only printed.
			if(jsonArr.length() != 0){
				int id;
				String name;
				String def;
				String formId;
				String parentId;
				String action;
				String activityType;
				String odrId;
				
				for(int i = 0 ; i < jsonArr.length() ; i++){
					jsonObject = jsonArr.getJSONObject(i);
					id = 			jsonObject.getInt("id");
					name = 			jsonObject.getString("name");
					def = 			jsonObject.getString("def");
					formId = 		jsonObject.getString("formId");
					parentId = 		jsonObject.getString("parentId");
					action = 		jsonObject.getString("action");
					activityType = 	jsonObject.getString("activityType");
					odrId =	 		jsonObject.getString("odrId");
					
					storeData(id, name, def, formId, parentId, action, activityType, odrId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens and closes a fresh DBCategory for each row, so a 50-element array means 50
	 * open/insert/close cycles.
	 */
	private void storeData(int id, String name, String def, String formId, String parentId, String action, String activityType, 
			String odrId){
		DBCategory dbObj = null;
		try{
			dbObj = new DBCategory(this.context);
			dbObj.open();
			dbObj.insertCats(id, name, def, formId, parentId, action, activityType, odrId);
			dbObj.close();
		}finally{
			dbObj = null;
		}
	}
}
