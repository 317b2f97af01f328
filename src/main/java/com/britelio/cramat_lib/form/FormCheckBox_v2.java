/*
 * Builds a titled group of checkboxes for each category inside a layout the caller supplies, and
 * tracks which options are ticked so the selection can be read back as a JSON array of {catId,
 * optionId} objects. checkBox gives every box a fresh view id, records that id's category and
 * option in map, attaches the change listener, and then lets FormCheckboxSelected tick the boxes
 * saved under CameraUtil.masterId. The listener keeps mapSelected in step with the ticked boxes,
 * and jsonArray() copies it out on each call.
 */
package com.britelio.cramat_lib.form;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britelio.cramat_lib.camera.CameraUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormCheckBox_v2 {

    private Activity activity;
    private List<CheckBox> allCb;
    private JSONArray jsonArray;
    // contains the category id and the option id for each checkbox id.
    private LinkedHashMap<Integer, String[]> map = new LinkedHashMap<Integer, String[]>();
    // contains all selected checkbox, form map and store in to jsonArray;
    private LinkedHashMap<Integer, JSONObject> mapSelected = new LinkedHashMap<Integer, JSONObject>();
    /**
     * Counter for view ids. It is incremented before use, so the first box gets id 1, and ids stay
     * unique across all categories added to this instance, which map relies on.
     */
    private int checkboxId = 0;
    private FormCheckboxSelected formCheckbox_selected;

    public FormCheckBox_v2(Activity _activity) {
        activity = _activity;
        allCb = new ArrayList<CheckBox>();
        jsonArray = new JSONArray();
        formCheckbox_selected = new FormCheckboxSelected(activity,
                CameraUtil.masterId);
    }

    public void checkBox(int _catId, String _catName, JSONArray _optionsArray,
                         LinearLayout _linearlayout) {
        TextView textViewCategory = new TextView(activity);
        textViewCategory.setText(_catName);
        textViewCategory.setTextAppearance(activity,
                android.R.style.TextAppearance_Medium);
        textViewCategory.setPadding(20, 20, 20, 0);
        _linearlayout.addView(textViewCategory);

        for (int i = 0; i < _optionsArray.length(); i++) {
            try {
                checkboxId++;
                JSONObject jObj = _optionsArray.getJSONObject(i);
                int optionId = jObj.getInt("optionId");
                String checkbox_TxtValue = jObj.getString("name");
                String checkbox_cat_Id = String.valueOf(_catId);
                String checkbox_option_Id = String.valueOf(optionId);
                // Keyed by the generated view id so the listener can find the pair from
                // buttonView.getId() alone. Both values are stored as strings.
                map.put(checkboxId, new String[]{checkbox_cat_Id,
                        checkbox_option_Id});

                CheckBox checkbox = new CheckBox(activity);
                allCb.add(checkbox);
                checkbox.setText(checkbox_TxtValue);
                checkbox.setId(checkboxId);
                _linearlayout.addView(checkbox);

                // The listener is attached before the saved state is applied, so restoring a tick
                // fires onCheckedChanged and records the box in mapSelected. In the other order,
                // restored boxes would show as ticked but be missing from jsonArray().
                checkBoxListener(checkbox);
                formCheckbox_selected.selectedCheckbox(_catId, optionId,
                        checkbox);

            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
    }

    private void checkBoxListener(CheckBox _checkBox) {
        _checkBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        JSONObject jsonObj = new JSONObject();
                        try {
                            String catId = map.get(buttonView.getId())[0];
                            String optionId = map.get(buttonView.getId())[1];

                            jsonObj.put("catId", catId);
                            jsonObj.put("optionId", optionId);
                            // The entry is stored first and removed again when the box is
                            // unchecked, so mapSelected holds only ticked boxes. A box that is
                            // unticked and ticked again moves to the end of the insertion order.
                            mapSelected.put(buttonView.getId(), jsonObj);

                            if (!isChecked) {
                                mapSelected.remove(buttonView.getId());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
    }

    /**
     * Each call rebuilds the field array from the current selections.
     */
    public JSONArray jsonArray() {
        // Output order follows mapSelected's insertion order, that is, the order in which boxes
        // were last ticked. catId and optionId appear as strings here.
        jsonArray = new JSONArray();
        for (Integer mKey : mapSelected.keySet()) {

            jsonArray.put(mapSelected.get(mKey));

        }
        return jsonArray;
    }

}
