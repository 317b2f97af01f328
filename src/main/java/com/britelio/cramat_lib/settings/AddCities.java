/*
 * process reads the "cities" array and hands each entry's fields to storeData, which opens a
 * DBCategory, inserts one row and closes it again, so every city gets its own open and close.
 */
package com.britelio.cramat_lib.settings;

import android.content.Context;

import com.britelio.cramat_lib.db.DBCategory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Inserts each "cities" entry as an id/name/lat/lon row.
 */
public class AddCities {
	private Context context;
	
	public AddCities(Context context){
		this.context= context;
	}
	
	/**
	 * A missing or non-array "cities" key is caught below and stores nothing.
	 */
	public void process(JSONObject jsonObject){
		JSONArray jsonArr = null;
		try {
			jsonArr = jsonObject.getJSONArray("cities");
			if(jsonArr.length() != 0){
				int id;
				String name;
				String lat;
				String lon;
				
				// The first entry with a missing key ends the loop. Earlier rows stay stored.
				for(int i = 0 ; i < jsonArr.length() ; i++){
					jsonObject = jsonArr.getJSONObject(i);
					id = 		jsonObject.getInt("id");
					name =		jsonObject.getString("name");
					lat =		jsonObject.getString("lat");
					lon =		jsonObject.getString("lon");
					
					storeData(id, name, lat, lon);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * If open or insert throws, close is skipped and the exception reaches process, which stops
	 * the loop.
	 */
	private void storeData(int id, String name, String lat, String lon){
		DBCategory dbObj = null;
		try{
			dbObj = new DBCategory(this.context);
			dbObj.open();
			dbObj.insertCities(id, name, lat, lon);
			dbObj.close();
		}finally{
			dbObj = null;
		}
	}
}
