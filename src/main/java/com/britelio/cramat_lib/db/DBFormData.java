/*
 * Keeps the JSON data a user enters for each master record in form_data, together with a status.
 * Rows are read and updated only while they are 'pending' for the given masterId. updateStatus
 * moves rows out of that state, and after that later reads no longer return them. open() must be
 * called first.
 */
package com.britelio.cramat_lib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class DBFormData extends DBManage {

	public DBFormData(Context context) {
		super(context);

	}

	public long insertFormData(String masterId, String catId, String json, String status) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("masterId", masterId);
		initialValues.put("catId", catId);
		initialValues.put("json", json);
		initialValues.put("status", status);
		return db.insert("form_data", null, initialValues);
	}

	public Cursor getFormData(String masterId) {
		// Returns every pending row of the master record, oldest first.
		return db.rawQuery("SELECT masterId, catId, json FROM form_data WHERE masterId=?  AND status='pending' ORDER BY _id", new String[]{String.valueOf(masterId)});
	}

	public Cursor getLastIdOfFormData(String masterId){
		// Sorting by _id DESC with LIMIT 1 gives only the newest pending row. The cursor is empty
		// when no pending row exists.
		return db.rawQuery("SELECT masterId, catId, json FROM form_data WHERE masterId=?  AND status='pending' ORDER BY _id DESC LIMIT 1", new String[]{String.valueOf(masterId)});

	}

	public Cursor updateFormData(String masterId, String json){
		// The bind order follows the placeholders: json first, then masterId. Every pending row of
		// the master record gets the same json.
		return db.rawQuery("UPDATE form_data SET json=? WHERE masterId=? AND status='pending'", new String[]{String.valueOf(json), String.valueOf(masterId)});
	}

	public Cursor updateStatus(String status, String masterId){
		// Once a row leaves 'pending', it no longer matches getFormData, getLastIdOfFormData or
		// updateFormData.
		return db.rawQuery("UPDATE form_data SET status=? WHERE masterId=? AND status='pending'", new String[]{String.valueOf(status), String.valueOf(masterId)});
	}
}
