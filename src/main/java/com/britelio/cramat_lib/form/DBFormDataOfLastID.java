package com.britelio.cramat_lib.form;

import android.app.Activity;
import android.database.Cursor;

import com.britelio.cramat_lib.db.DBFormData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBFormDataOfLastID {

    private Activity activity;

    public DBFormDataOfLastID(Activity _activity) {
        activity = _activity;
    }

    /**
     * Returns the array stored under _key in the "json" column of the first row from
     * getLastIdOfFormData. If there is no row, or the JSON or the key is missing, an empty array
     * is returned.
     */
    public JSONArray getData(String _masterId, String _key) {
        JSONArray jsonArray = new JSONArray();
        Cursor cursor = null;
        try {
            DBFormData dbFormData = new DBFormData(activity);
            dbFormData.open();
            cursor = dbFormData.getLastIdOfFormData(_masterId);
            if (cursor.moveToFirst()) {
                String json = cursor.getString(cursor.getColumnIndex("json"));

                try {
                    JSONObject jsonObject = new JSONObject(json);
                    jsonArray = jsonObject.getJSONArray(_key);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            dbFormData.close();

        } finally {
            // The cursor is still null if open() or the query throws before it is assigned.
            if (cursor != null) {
                cursor.close();
            }
        }

        return jsonArray;

    }
}
