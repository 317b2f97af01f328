/*
 * Writes a single master record through DBMaster.insertRecords, the same insert AddMaster performs
 * per JSON element, for callers that already hold the values.
 */
package com.britelio.cramat_lib.settings;

import android.content.Context;

import com.britelio.cramat_lib.db.DBMaster;

public class AddCatsFCM {
	private Context context;
	
	public AddCatsFCM(Context context){
		this.context= context;
	}
	
	public void storeData(int catId, String categoryName, String description, String master, String formId, String visible){
		DBMaster dbObj = null;
		try{
			dbObj = new DBMaster(this.context);
			// Each call opens and closes its own DBMaster connection.
			dbObj.open();
			dbObj.insertRecords(catId, categoryName, description, master, formId, visible);
			dbObj.close();
		}finally{
			dbObj = null;
		}
	}
}
