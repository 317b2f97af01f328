package com.britelio.cramat_lib.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

import com.britelio.cramat_lib.camera.CameraUtil;
import com.britelio.cramat_lib.db.DBCategory;
import com.britelio.cramat_lib.db.DBForm;
import com.britelio.cramat_lib.db.DBFormData;
import com.britelio.cramat_lib.form.FormCheckBox_v2;
import com.britelio.cramat_lib.form.FormDate;
import com.britelio.cramat_lib.form.FormEditText_v2;
import com.britelio.cramat_lib.form.FormSpinner_v2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The survey form of the case in CameraUtil.masterId. Subclasses set overwriteFormData and
 * categoryId, fill positiveButton() / negativeButton() and then call getForm().
 */
public class DialogForm {

    private Activity activity;

    protected boolean overwriteFormData = false;
    protected String categoryId;

    private Runnable positiveRunnable, negativeRunnable;

    private FormEditText_v2 formEditText;
    private FormSpinner_v2 formSpinner;
    private FormCheckBox_v2 formCheckBox;
    private FormDate formDate;

    public DialogForm(Activity activity) {
        this.activity = activity;
    }

    public void setPositiveButton(Runnable runnable) {
        positiveRunnable = runnable;
    }

    public void setNegativeButton(Runnable runnable) {
        negativeRunnable = runnable;
    }

    protected void positiveButton() {
    }

    protected void negativeButton() {
    }

    /**
     * Builds the fields of the form in a scrolling dialog. The text, spinner and check box fields
     * restore the last pending answers of CameraUtil.masterId; a date field starts at today.
     */
    public void getForm() {
        positiveButton();
        negativeButton();

        ScrollView scrollView = new ScrollView(activity);
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(linearLayout);

        formEditText = new FormEditText_v2(activity);
        formSpinner = new FormSpinner_v2(activity);
        formCheckBox = new FormCheckBox_v2(activity);
        formDate = new FormDate(activity);

        JSONArray fields = getFields();

        for (int i = 0; i < fields.length(); i++) {
            try {
                JSONObject field = fields.getJSONObject(i);
                int id = field.getInt("id");
                String type = field.getString("type");
                String name = field.getString("name");

                if (type.equals("editText")) {
                    formEditText.editText(id, name, field.getString("hint"), field.getInt("lines"),
                            field.getString("required"), field.getInt("minLength"),
                            field.getString("numeric"), linearLayout);
                } else if (type.equals("spinner")) {
                    formSpinner.spinner(id, name, field.getJSONArray("options"), linearLayout);
                } else if (type.equals("checkBox")) {
                    formCheckBox.checkBox(id, name, field.getJSONArray("options"), linearLayout);
                } else if (type.equals("date")) {
                    formDate.datePicker(id, name, linearLayout);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Survey Form");
        builder.setView(scrollView);
        builder.setCancelable(false);
        // The listener is set after show(), so that a failed check keeps the dialog open.
        builder.setPositiveButton("Save", null);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (negativeRunnable != null)
                    negativeRunnable.run();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A required field shorter than its minLength shows its toast and nothing is saved.
                if (formEditText.isFieldEmpty())
                    return;

                storeFormData(formData());
                dialog.dismiss();
                if (positiveRunnable != null)
                    positiveRunnable.run();
            }
        });
    }

    /**
     * The fields of the category's form when categoryId names one, else of CameraUtil.formId.
     * Empty when no form is stored.
     */
    private JSONArray getFields() {
        JSONArray jsonArray = new JSONArray();
        String formId = CameraUtil.formId;
        Cursor cursor = null;

        try {
            if (categoryId != null) {
                DBCategory dbCategory = new DBCategory(activity);
                dbCategory.open();
                cursor = dbCategory.getFormId(categoryId);
                if (cursor.moveToFirst()) {
                    String categoryFormId = cursor.getString(cursor.getColumnIndex("formId"));
                    if (categoryFormId != null && !categoryFormId.equals(""))
                        formId = categoryFormId;
                }
                cursor.close();
                dbCategory.close();
            }

            DBForm dbForm = new DBForm(activity);
            dbForm.open();
            cursor = dbForm.getFields(formId);
            if (cursor.moveToFirst()) {
                try {
                    jsonArray = new JSONArray(cursor.getString(cursor.getColumnIndex("json")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            dbForm.close();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return jsonArray;
    }

    /**
     * The answers in the shape that DBFormDataOfLastID reads back, e.g.
     * {"editText":[{"catId":11,"value":"123"}],"spinner":[{"catId":12,"optionId":1}],
     * "checkBox":[{"catId":"13","optionId":"2"}],"date":"14|2024-5-1"}.
     */
    private String formData() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("editText", formEditText.jsonArray());
            jsonObject.put("spinner", formSpinner.jsonArray());
            jsonObject.put("checkBox", formCheckBox.jsonArray());
            jsonObject.put("date", formDate.stringBuilder().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Overwrites the pending row of the case in overwrite mode, otherwise adds a new pending row.
     * updateFormData runs through rawQuery, so its cursor is moved to run it.
     */
    private void storeFormData(String json) {
        Cursor cursor = null;
        Cursor update = null;

        try {
            DBFormData dbFormData = new DBFormData(activity);
            dbFormData.open();
            cursor = dbFormData.getFormData(CameraUtil.masterId);

            if (overwriteFormData && cursor.moveToFirst()) {
                update = dbFormData.updateFormData(CameraUtil.masterId, json);
                update.moveToFirst();
            } else {
                dbFormData.insertFormData(CameraUtil.masterId, categoryId, json, "pending");
            }

            dbFormData.close();
        } finally {
            if (cursor != null)
                cursor.close();
            if (update != null)
                update.close();
        }
    }
}
