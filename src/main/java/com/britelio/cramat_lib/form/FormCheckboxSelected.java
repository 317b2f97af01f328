/*
 * Loads the saved "checkBox" array for a master id once, then ticks each checkbox whose category
 * and option pair appears in it.
 */
package com.britelio.cramat_lib.form;

import android.app.Activity;
import android.widget.CheckBox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormCheckboxSelected {

    private Activity activity;
    private JSONArray jsonArray;

    public FormCheckboxSelected(Activity _activity, String _masterId) {
        activity = _activity;
        jsonArray = new JSONArray();
        DBFormDataOfLastID dbFormData = new DBFormDataOfLastID(activity);
        jsonArray = dbFormData.getData(_masterId, "checkBox");
    }

    /**
     * Scans every saved entry and ticks the box only when both catId and optionId match. It never
     * unticks a box, so with no saved data nothing changes. An entry that fails to parse is
     * skipped and the scan continues.
     */
    public void selectedCheckbox(int _catId, int _optionId, CheckBox _checkbox) {
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                int catId = jsonObj.getInt("catId");
                int optionId = jsonObj.getInt("optionId");

                if (_catId == catId) {
                    if (_optionId == optionId) {
                        _checkbox.setChecked(true);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}
