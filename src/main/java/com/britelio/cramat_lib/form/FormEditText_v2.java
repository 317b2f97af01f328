/*
 * Adds labelled EditText fields to a layout, pre-fills them from the data saved under
 * CameraUtil.masterId, and turns their contents into a JSON array of {catId, value} objects. The
 * caller's _id serves at once as view id, saved-data key, required-field key and output catId.
 * Reading the fields through extractEditText also runs the required-field checks, so jsonArray()
 * and isFieldEmpty() both feed FormEditText_RequiredFields, which holds failures until its isEmpty
 * is called.
 */
package com.britelio.cramat_lib.form;

import android.app.Activity;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britelio.cramat_lib.camera.CameraUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormEditText_v2 {

    private Activity activity;
    private JSONArray jsonArray;
    private List<EditText> allEt;
    // Contains a catId and a value of each editText.
    private LinkedHashMap<Integer, JSONObject> map = new LinkedHashMap<Integer, JSONObject>();
    private FormEditText_FilledFields formEditText_filledFields;
    // A group of methods to check required fields.
    private FormEditText_RequiredFields formEditText_requiredFields;

    public FormEditText_v2(Activity _activity) {
        activity = _activity;
        allEt = new ArrayList<EditText>();
        formEditText_filledFields = new FormEditText_FilledFields(activity,
                CameraUtil.masterId);
        formEditText_requiredFields = new FormEditText_RequiredFields(activity);
    }

    /**
     * equals is called on _isFilledRequired and _isNumeric, so both must be non-null. Any value
     * other than "Y" leaves the field optional or free-form.
     */
    public void editText(int _id, String _catName, String _hint, int _numOfLine,
                         String _isFilledRequired, int _minLength, String _isNumeric,
                         LinearLayout _linearlayout) {

        if (_isFilledRequired.equals("Y")) {
            formEditText_requiredFields.requiredFields(_id, _catName, _minLength);
        }

        TextView textViewCategory = new TextView(activity);
        textViewCategory.setText(_catName);
        textViewCategory.setTextAppearance(activity,
                android.R.style.TextAppearance_Medium);
        textViewCategory.setPadding(20, 20, 20, 0);
        _linearlayout.addView(textViewCategory);

        EditText editText = new EditText(activity);
        // A zero or negative count leaves the EditText's default line setting.
        if (_numOfLine > 0) {
            editText.setLines(_numOfLine);
        }
        editText.setGravity(Gravity.TOP);
        allEt.add(editText);
        editText.setId(_id);
        editText.setHint(_hint);

        if (_isNumeric.equals("Y")) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // method to check database for saved edittexts value
        editText.setText(formEditText_filledFields.getFilledFields(_id));
        _linearlayout.addView(editText);
    }

    private void extractEditText() {
        // Rebuilt from scratch on each call, in the order the fields were added.
        jsonArray = new JSONArray();
        for (int i = 0; i < allEt.size(); i++) {
            JSONObject jsonObj = new JSONObject();
            String txtValue;
            int catId;

            try {
                catId = allEt.get(i).getId();
                // Single and double quotes are removed before the value is stored and before the
                // length check, so "it's" is saved as "its" and counts as 3 characters.
                txtValue = allEt.get(i).getText().toString()
                        .replaceAll("'", "").replaceAll("\"", "");
                jsonObj.put("catId", catId);
                jsonObj.put("value", txtValue);
                jsonArray.put(jsonObj);

                // Failures recorded here are held until isEmpty runs, so calling jsonArray()
                // before isFieldEmpty() lets the same short field be listed twice in the toast.
                formEditText_requiredFields.checkRequiredFields(catId, txtValue);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public JSONArray jsonArray() {

        this.extractEditText();

        return jsonArray;
    }

    /**
     * True means at least one required field is too short and the toast has been shown.
     */
    public boolean isFieldEmpty() {
        extractEditText();
        if (formEditText_requiredFields.isEmpty()) {
            return true;
        }
        return false;

    }

    private void extractEditText2() {

        for (int i = 0; i < allEt.size(); i++) {
            JSONObject jsonObj = new JSONObject();
            int catId;

            try {
                catId = allEt.get(i).getId();
                jsonObj.put("value", allEt.get(i).getText().toString());
                jsonObj.put("catId", catId);
                jsonArray.put(jsonObj);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

}
