/*
 * Stores the "cityCats" array, each element's id, catId and cityId, through
 * DBCategory.insertCityCats, with one open/insert/close per element.
 */
package com.britelio.cramat_lib.settings;

import android.content.Context;

import com.britelio.cramat_lib.db.DBCategory;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddCityCats {
	private Context context;
	
	public AddCityCats(Context context){
		this.context= context;
	}
	
	public void process(JSONObject jsonObject){
		JSONArray jsonArr = null;
		try {
			jsonArr = jsonObject.getJSONArray("cityCats");
			if(jsonArr.length() != 0){
				int id, catId, cityId;
				
				for(int i = 0 ; i < jsonArr.length() ; i++){
					jsonObject = jsonArr.getJSONObject(i);
					// getInt accepts a number or a numeric string; any other value throws,
					// stopping the loop after the rows already stored and only printing the error.
					id = 		jsonObject.getInt("id");
					catId =		jsonObject.getInt("catId");
					cityId =	jsonObject.getInt("cityId");
					
					storeData(id, catId, cityId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void storeData(int id, int catId, int cityId){
		DBCategory dbObj = null;
		try{
			dbObj = new DBCategory(this.context);
			dbObj.open();
			dbObj.insertCityCats(id, catId, cityId);
			dbObj.close();
		}finally{
			dbObj = null;
		}
	}
}
