package com.britelio.cramat_lib.camera;

import android.app.Activity;
import android.database.Cursor;

import com.britelio.cramat_lib.db.DBMaster;

import org.json.JSONArray;

public class CameraButtons 
{
	private Activity activity;
	
	public CameraButtons(Activity ac)
	{
		activity = ac;
	}
	
	/**
	 * Returns null on any failure, such as no matching row, a missing column or unparsable JSON.
	 */
	public JSONArray jsonArray(String masterId)
	{
		JSONArray jsonArray = null;
		DBMaster dbObj = new DBMaster(activity);
		Cursor cr = null;
		
		try 
		{
			dbObj.open();
			cr = dbObj.getMasterRecordsById(masterId);
			cr.moveToFirst();

			String cameraButtons = cr.getString(cr.getColumnIndex("cameraButtons"));

			jsonArray = new JSONArray(cameraButtons);
		} 
		catch (Exception e) 
		{
		}
		finally
		{
			if (cr != null)
				cr.close();
			dbObj.close();
		}
		return jsonArray;
	}
}
