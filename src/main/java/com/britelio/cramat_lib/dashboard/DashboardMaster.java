/*
 * Builds a JSON array of master records for the dashboard. setDBArray reads each DBMaster row,
 * parses its extras column as JSON and flattens id, name, formId and four extras keys into one
 * object per record. button gives a Button a fixed-width TableRow layout.
 */
package com.britelio.cramat_lib.dashboard;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.widget.Button;
import android.widget.TableRow;

import com.britelio.cramat_lib.db.DBMaster;
import com.britelio.cramat_lib.library.Sessions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardMaster {
    protected Sessions sessions;
    private Activity activity;

    //---------------------------------------------------------------------------------------------------------------------------------
    public DashboardMaster(Activity activity) {
        this.activity = activity;
        sessions = new Sessions(this.activity);
    }

    //---------------------------------------------------------------------------------------------------------------------------------
    protected Button button(final Button sptNoData) {
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        // Width 5 replaces the MATCH_PARENT given to the constructor.
        params.width = 5;
        sptNoData.setLayoutParams(params);
        return sptNoData;
    }

    //---------------------------------------------------------------------------------------------------------------------------------
    protected JSONArray setDBArray() {
        JSONArray jArray = new JSONArray();

        Cursor cursor = null;
        DBMaster dbMaster = new DBMaster(this.activity);
        try {
            dbMaster.open();
            cursor = dbMaster.getMasterRecords();

            if (cursor.moveToFirst()) {
                do {
                    try {
                        String id = cursor.getString(cursor.getColumnIndex("id"));
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        String formId = cursor.getString(cursor.getColumnIndex("formId"));

                        String extra = cursor.getString(cursor.getColumnIndex("extras"));
                        // extras must be JSON object text holding all four keys read below; if it
                        // doesn't, getString or the parse throws and the record is skipped.
                        JSONObject jObjectExtra = new JSONObject(extra);

                        String mobile = jObjectExtra.getString("mobile");
                        String mobile2 = jObjectExtra.getString("mobile2");
                        String isFormStepRequired = jObjectExtra.getString("isFormStepRequired");
                        String isSignatureStepRequired = jObjectExtra.getString("isSignatureStepRequired");

                        JSONObject jObject = new JSONObject();
                        jObject.put("id", id);
                        jObject.put("name", name);
                        // formId is stored as "fId", the same key DashboardCategories uses.
                        jObject.put("fId", formId);
                        jObject.put("mobile", mobile);
                        jObject.put("mobile2", mobile2);
                        jObject.put("isFormStepRequired", isFormStepRequired);
                        jObject.put("isSignatureStepRequired", isSignatureStepRequired);


                        jArray.put(jObject);
                    } catch (JSONException e) {
                        // A record whose extras lack a key is left out; the later ones are still read.
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (Exception ex) {
        } finally {
            // Runs on every path, so the cursor and the database are always released.
            if (cursor != null)
                cursor.close();
            dbMaster.close();
        }

        return jArray;
    }
}
