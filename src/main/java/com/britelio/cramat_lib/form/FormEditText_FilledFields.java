/*
 * Loads the saved "editText" array for a master id once and answers, for each category id, which
 * text value was saved.
 */
package com.britelio.cramat_lib.form;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormEditText_FilledFields {

    private Activity activity;
    private JSONArray jsonArray;

    public FormEditText_FilledFields(Activity _activity, String _masterId) {
        activity = _activity;
        jsonArray = new JSONArray();
        DBFormDataOfLastID dbFormData = new DBFormDataOfLastID(activity);
        jsonArray = dbFormData.getData(_masterId, "editText");
    }

    /**
     * Returns the value of the last entry whose catId matches, since later matches overwrite
     * earlier ones, or null when none matches. Entries that fail to parse are skipped.
     */
    public String getFilledFields(int _catId) {
        String db_selectedEditText = null;
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                int catId = jsonObj.getInt("catId");

                if (_catId == catId) {
                    db_selectedEditText = jsonObj.getString("value");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return db_selectedEditText;
    }
}
