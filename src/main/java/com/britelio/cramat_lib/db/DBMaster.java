/*
 * Stores master records, each with an id, a form id, a name, a camera-button setting and a status,
 * and lists the records whose status is 'on'. open() must be called first.
 */
package com.britelio.cramat_lib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class DBMaster extends DBManage {

	public DBMaster(Context context) {
		super(context);
	}

	/**
	 * Returns the new row id, or -1 when the id already exists, because of the UNIQUE(id) ON
	 * CONFLICT ABORT rule.
	 */
	public long insertRecords(int id, String name, String status, String extras, String formId, String cameraButtons) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("id", id);
		initialValues.put("name", name);
		initialValues.put("status", status);
		initialValues.put("extras", extras);
		initialValues.put("formId", formId);
		initialValues.put("cameraButtons", cameraButtons);
		return db.insert("master", null, initialValues);
	}

	public Cursor getMasterRecords() {
		// Returns only records that are 'on', newest first by _id.
		return db.rawQuery("SELECT id, formId, name, extras FROM master WHERE status='on' ORDER BY _id DESC", null);
	}

	public Cursor getMasterRecordsById(String id) {
		// cameraButtons is read here but is not part of getMasterRecords.
		return db.rawQuery("SELECT id, formId, name, cameraButtons, extras FROM master WHERE status='on' AND id=?", new String[]{String.valueOf(id)});
	}

	public Cursor updateStatus(String status, String id) {
		// Matches on id whatever the current status. A row set to anything other than 'on' drops
		// out of both read methods.
		return db.rawQuery("UPDATE master set status=? WHERE id=?", new String[]{String.valueOf(status), String.valueOf(id)});
	}

}
