/*
 * Collects minimum-length rules for required text fields, checks submitted values against them and
 * reports failures in a long toast. Rules are registered with requiredFields, each
 * checkRequiredFields call appends a failure record for a value that is too short, and isEmpty
 * shows the collected failures and clears them. Failures build up across checks until isEmpty
 * runs.
 */
package com.britelio.cramat_lib.form;

import android.app.Activity;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormEditText_RequiredFields {
    private Activity activity;
    private JSONArray jsonArray;
    /**
     * Failure records waiting to be shown. Only isEmpty resets them.
     */
    private JSONArray jsonArray_emptyFields;

    public FormEditText_RequiredFields(Activity _activity) {
        activity = _activity;
        jsonArray = new JSONArray();
        jsonArray_emptyFields = new JSONArray();

    }

    /**
     * Each call appends a rule, so registering one catId twice makes both rules apply and can
     * record two failures for one value.
     */
    public void requiredFields(int _catId, String _catName, int _minLength) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("catId", _catId);
            jsonObj.put("catName", _catName);
            jsonObj.put("minLength", _minLength);

            jsonArray.put(jsonObj);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void checkRequiredFields(int _catId, String _catValue) {
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                int catId = jsonObj.getInt("catId");
                String catName = jsonObj.getString("catName");
                int minLength = jsonObj.getInt("minLength");

                if (_catId == catId) {
                    // A null value is never treated as too short. Example: minLength 5 with value
                    // "abc" (length 3) records a failure, while minLength 0 can never fail.
                    if (_catValue != null) {
                        if (_catValue.length() < minLength) {
                            JSONObject jsonObj1 = new JSONObject();

                            jsonObj1.put("catId", catId);
                            jsonObj1.put("catName", catName);
                            jsonObj1.put("minLength", minLength);
                            jsonArray_emptyFields.put(jsonObj1);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private void toastMessage() {
        StringBuilder minimum_num_of_char = new StringBuilder();
        int minLength;
        for (int i = 0; i < jsonArray_emptyFields.length(); i++) {
            try {
                JSONObject jsonObj = jsonArray_emptyFields.getJSONObject(i);
                minLength = jsonObj.getInt("minLength");

                // Each failure becomes one line such as "*<catName>:Min-5 character".
                minimum_num_of_char.append("*"
                        + jsonObj.getString("catName") + ":Min-" + minLength
                        + " character");
                minimum_num_of_char.append("\n");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (jsonArray_emptyFields.length() > 0) {
            Toast.makeText(activity,
                    "Please, fill required fields\n\n" + minimum_num_of_char,
                    Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Returns true, after showing the toast and discarding the failures, when any check failed
     * since the last call. A second call with no new checks in between therefore returns false.
     */
    public boolean isEmpty() {
        if (jsonArray_emptyFields.length() > 0) {
            toastMessage();
            jsonArray_emptyFields = new JSONArray();

            return true;

        } else {
            return false;
        }

    }

}
