/*
 * Loads the saved "spinner" array for a master id once and answers which option id was saved for a
 * category.
 */
package com.britelio.cramat_lib.form;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormSpinnerSelected {
    private Activity activity;
    private JSONArray jsonArray;

    public FormSpinnerSelected(Activity _activity, String _masterId) {
        activity = _activity;
        jsonArray = new JSONArray();
        DBFormDataOfLastID dbFormData = new DBFormDataOfLastID(activity);
        jsonArray = dbFormData.getData(_masterId, "spinner");
    }

    /**
     * Returns the optionId of the last entry with a matching catId, or 0 when none matches or no
     * data was saved. Entries that fail to parse are skipped.
     */
    public int getDB_selectedSpinnerId(int _catId) {
        int db_selectedSpinnerId = 0;
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                int catId = jsonObj.getInt("catId");
                int optionId = jsonObj.getInt("optionId");

                if (_catId == catId) {

                    db_selectedSpinnerId = optionId;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return db_selectedSpinnerId;
    }
}
