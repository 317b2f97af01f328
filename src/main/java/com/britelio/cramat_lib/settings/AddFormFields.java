/*
 * Stores the "form" array as formId and fields pairs via DBForm.insertFormFields, opening one
 * connection per element; an empty array stores nothing.
 */
package com.britelio.cramat_lib.settings;

import android.content.Context;

import com.britelio.cramat_lib.db.DBForm;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddFormFields {
	private Context context;
	
	public AddFormFields(Context context){
		this.context= context;
	}
	
	public void process(JSONObject jsonObject){
		JSONArray jsonArr = null;
		try {
			jsonArr = jsonObject.getJSONArray("form");
			
			if(jsonArr.length() != 0){
				String formId;
				String fields;
				
				for(int i = 0 ; i < jsonArr.length() ; i++){
					jsonObject = jsonArr.getJSONObject(i);
					formId = 	jsonObject.getString("formId");
					// fields is read with getString, so a nested object or array arrives as its
					// JSON text and is stored as that string.
					fields =	jsonObject.getString("fields");
					
					storeData(formId, fields);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void storeData(String formId, String fields){
		DBForm dbObj = null;
		try{
			dbObj = new DBForm(this.context);
			dbObj.open();
			dbObj.insertFormFields(formId, fields);
			dbObj.close();
		}finally{
			dbObj = null;
		}
	}
}
