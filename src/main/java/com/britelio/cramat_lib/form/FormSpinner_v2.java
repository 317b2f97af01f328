/*
 * Adds labelled spinners to a layout, preselects the option saved under CameraUtil.masterId, and
 * reports the user's choices as a JSON array of {catId, optionId} objects. spinner builds the
 * visible names and their option ids as parallel lists and keeps the id list in map under the
 * category id, which is also the spinner's view id. The listener it attaches turns a selected
 * position back into an option id through that list. mapSelected holds one entry per spinner, and
 * jsonArray() copies it out on each call.
 */
package com.britelio.cramat_lib.form;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.britelio.cramat_lib.R;
import com.britelio.cramat_lib.camera.CameraUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormSpinner_v2 {

    private Activity activity;
    private JSONArray jsonArray;
    private FormSpinnerSelected formSpinner_selected;
    // Contains a catId and an array of optionId sequence of the array of option name which is in ArrayAdapter.
    private LinkedHashMap<Integer, ArrayList<Integer>> map = new LinkedHashMap<Integer, ArrayList<Integer>>();
    // Contains the catId and the json object[catId, optionId]of each spinner user selected.
    private LinkedHashMap<Integer, JSONObject> mapSelected = new LinkedHashMap<Integer, JSONObject>();

    public FormSpinner_v2(Activity _activity) {
        activity = _activity;
        jsonArray = new JSONArray();
        formSpinner_selected = new FormSpinnerSelected(activity,
                CameraUtil.masterId);
    }

    /**
     * Category ids must differ between spinners of one instance, because the id is both the map
     * key and the view id the listener looks up with.
     */
    public void spinner(int _catId, String _catName, JSONArray _optionArray,
                        LinearLayout _linearlayout) {
        ArrayList<String> arrayListName = new ArrayList<String>();
        ArrayList<Integer> arrayListId = new ArrayList<Integer>();

        int db_selectedSpinnerId;
        int position = 0;
        int optionId;

        // Options that fail to parse are left out of both lists, so adapter positions and ids stay
        // aligned.
        for (int i = 0; i < _optionArray.length(); i++) {
            try {
                JSONObject jObj = _optionArray.getJSONObject(i);
                optionId = jObj.getInt("optionId");

                arrayListName.add(jObj.getString("name"));
                arrayListId.add(optionId);

                // Gets the selected spinner position from the json array and assigned to position variable.
                db_selectedSpinnerId = formSpinner_selected
                        .getDB_selectedSpinnerId(_catId);
                // Example: option ids 10, 20, 30 with saved id 20 give position 1, the second
                // item. When nothing matches, including the 0 returned when there is no saved
                // data, position stays 0.
                if (optionId == db_selectedSpinnerId) {
                    position = i;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        map.put(_catId, arrayListId);

        TextView textViewCategory = new TextView(activity);
        textViewCategory.setText(_catName);
        textViewCategory.setPadding(1, 50, 1, 20);
        textViewCategory.setTextAppearance(activity,
                android.R.style.TextAppearance_Small);
        _linearlayout.addView(textViewCategory);

        Spinner spinner = new Spinner(activity);
        spinner.setId(_catId);
        spinner.setBackgroundResource(R.drawable.spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, arrayListName);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // set the selected item from sql database for existing data.
        if (position > 0) {
            // Only reached for positions above 0, since position 0 is already the adapter's
            // default selection.
            spinner.setSelection(position);

        }
        _linearlayout.addView(spinner);

        // on spinner selection listener
        this.onClickSpinnerListener(spinner);

    }

    private void onClickSpinnerListener(final Spinner _spinner) {

        _spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int _position, long id) {

                int catId = _spinner.getId();
                // The position indexes the id list stored for this spinner, so position 2 of ids
                // 10, 20, 30 yields 30.
                int optionId = map.get(_spinner.getId()).get(_position);

                // Save question id and option id(Which are selected) in JsonObject format.
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("catId", catId);
                    jsonObj.put("optionId", optionId);
                    // Keyed by catId, so a new choice replaces the previous one while the spinner
                    // keeps its place in the insertion order. A spinner for which onItemSelected
                    // never fires has no entry.
                    mapSelected.put(catId, jsonObj);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Empty, so the last recorded choice stays in mapSelected.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Each call rebuilds the field array from the current selections.
     */
    public JSONArray jsonArray() {
        // Output order is the order in which each spinner first recorded a selection.
        jsonArray = new JSONArray();
        for (Integer mKey : mapSelected.keySet()) {

            jsonArray.put(mapSelected.get(mKey));

        }
        return jsonArray;
    }

}
