/*
 * Helpers for a dashboard of category entries. Three methods give a Button, ImageButton or
 * TextView TableRow layout params with margins and centering, and return the same view. setDBArray
 * reads categories from DBCategory into a JSON array of one object per row. message shows the
 * session's dashboard message as HTML with clickable links.
 */
package com.britelio.cramat_lib.dashboard;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import com.britelio.cramat_lib.db.DBCategory;
import com.britelio.cramat_lib.library.Sessions;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardCategories {
    protected Sessions sessions;
    private Activity activity;

    public DashboardCategories(Activity activity) {
        this.activity = activity;
        sessions = new Sessions(this.activity);
    }

    //---------------------------------------------------------------------------------------------------------------------------------
    protected Button button(final Button sptNoData) {
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 0, 10, 0);
        // Setting width to 5 after construction replaces the MATCH_PARENT passed above.
        params.width = 5;
        sptNoData.setLayoutParams(params);
        return sptNoData;
    }

    //---------------------------------------------------------------------------------------------------------------------------------
    protected ImageButton imageButton(final ImageButton imgBtn) {
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        params.setMargins(20, 0, 20, 0);
        params.gravity = Gravity.CENTER;
        imgBtn.setLayoutParams(params);
        return imgBtn;
    }

    //---------------------------------------------------------------------------------------------------------------------------------
    protected TextView textView(final TextView txtView) {

        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        params.setMargins(20, 0, 20, 0);
        // Layout gravity places the view in its cell; setGravity below centers the text inside the
        // view.
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        txtView.setLayoutParams(params);
        txtView.setGravity(Gravity.CENTER);

        return txtView;
    }

    //---------------------------------------------------------------------------------------------------------------------------------
    protected JSONArray setDBArray() {
        JSONArray jArray = new JSONArray();

        Cursor cursor = null;
        DBCategory dbCategory = new DBCategory(this.activity);
        try {
            dbCategory.open();
            Bundle extras = this.activity.getIntent().getExtras();

            // Cases: no extras, or extras without "action", give the default categories; an action
            // of "12" gives the children of category 12.
            if (extras != null) { // filter parent categories based on keyword from previous activity
                String actionId = extras.getString("action"); // values = null OR any other
                if (actionId == null) {
                    cursor = dbCategory.getDefaultCategories();
                } else {
                    cursor = dbCategory.getChildCategories(actionId);
                }
            } else { // get all parent categories.
                cursor = dbCategory.getDefaultCategories();
            }

            // An empty cursor leaves the array empty.
            if (cursor.moveToFirst()) {
                do {
                    String parentId = cursor.getString(cursor.getColumnIndex("parentId"));
                    String actionId = cursor.getString(cursor.getColumnIndex("actionId"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String id = cursor.getString(cursor.getColumnIndex("id"));
                    String formId = cursor.getString(cursor.getColumnIndex("formId"));
                    String activityType = cursor.getString(cursor.getColumnIndex("activityType"));
                    String odrId = cursor.getString(cursor.getColumnIndex("odrId"));


                    // Keys differ from the columns: actionId is stored as "action" and formId as
                    // "fId".
                    JSONObject jObject = new JSONObject();
                    jObject.put("parentId", parentId);
                    jObject.put("action", actionId);
                    jObject.put("name", name);
                    jObject.put("id", id);
                    jObject.put("fId", formId);
                    jObject.put("activityType", activityType);
                    jObject.put("odrId", odrId);

                    jArray.put(jObject);

                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
        } catch (Exception ex) {
        } finally {
            // The cursor and the database are closed on every path, including after an exception.
            if (cursor != null)
                cursor.close();
            dbCategory.close();
        }
        return jArray;
    }

    //---------------------------------------------------------------------------------------------------------------------------------
    public void message(final int textViewId) {
        TextView textView = this.activity.findViewById(textViewId);
        // Lets links in the rendered HTML respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        String msg = sessions.dashboardMessage;
        // A null or empty message leaves the view's current text in place.
        if (msg != null && !msg.equals("")) {
            Spanned result = Html.fromHtml(msg);
            // fromHtml runs twice: the first pass turns escaped text such as "&lt;b&gt;" into
            // "<b>", and the second renders that markup.
            textView.setText(Html.fromHtml(result.toString()));

        }

    }

    //---------------------------------------------------------------------------------------------------------------------------------

}
