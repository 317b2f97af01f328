/*
 * Stores the JSON field definitions of each form in form_fields and reads them back by formId,
 * using the db handle that the base class's open() sets.
 */
package com.britelio.cramat_lib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class DBForm extends DBManage {

	public DBForm(Context context) {
		super(context);

	}

	public long insertFormFields(String formId, String fields) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("formId", formId);
		initialValues.put("json", fields);
		return db.insert("form_fields", null, initialValues);
	}

	public Cursor getCategoryCount(int id) {
		// Returns a single row that holds the total number of form_fields rows in the column ct.
		return db.rawQuery("SELECT COUNT(*) as ct FROM form_fields", null);
	}

	public Cursor getFields(String formId) {
		// No unique constraint limits formId, so a form can have several JSON rows. They come back
		// in insertion order.
		return db.rawQuery("SELECT json FROM form_fields WHERE formId=? ORDER BY _id", new String[]{String.valueOf(formId)});
	}

}
