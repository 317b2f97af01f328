/*
 * Builds the dashboard's category grid from a JSON array of category entries and sends each tap to
 * the matching screen. show() clears the table and loads entries through the inherited setDBArray
 * according to session state. It then copies them into sortedDashboardArray ordered by odrId, and
 * generateIcons draws them three to a row, with a label row under each icon row. Each button's
 * view id equals its index in sortedDashboardArray, and the click handler uses that index to read
 * the entry's activityType and pick a goTo method. The camera and other routes pass the chosen
 * category to the next screen through static CameraUtil fields set just before the screen starts.
 */
package com.britelio.vinspection.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.britelio.cramat_lib.activities.ActivityWebview;
import com.britelio.cramat_lib.camera.CameraUtil;
import com.britelio.cramat_lib.dashboard.DashboardCategories;
import com.britelio.cramat_lib.db.DBCategory;
import com.britelio.vinspection.R;
import com.britelio.vinspection.activities.ActivityChildDashboard;
import com.britelio.vinspection.activities.ActivityDashboard;
import com.britelio.vinspection.activities.ActivityPermissionsExtended;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the inherited sessions field, setDBArray and the imageButton, textView and button
 * styling helpers of DashboardCategories.
 */
public class DashboardCategoriesExtended extends DashboardCategories {

    /**
     * Looked up again and emptied on every show(), so repeated calls replace the grid instead of
     * appending to it.
     */
    protected TableLayout tableLayout;
    /**
     * Kept as fields so that entries after the first of each group of three are added to the row
     * pair that entry opened.
     */
    protected TableRow buttonRow,labelRow;

    private Activity activity;

    /**
     * Starts empty, so a valid session that is not yet synced draws no icons on the first show().
     */
    private JSONArray jsonArray = new JSONArray();
    /**
     * Read while drawing and again later by click handlers, so a tap always resolves against the
     * most recent show().
     */
    private JSONArray sortedDashboardArray;

    public DashboardCategoriesExtended(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Sorting must run before generateIcons because both the icons and their click handlers index
     * into sortedDashboardArray.
     */
    public void show() {

        tableLayout = activity.findViewById(R.id.tableLayoutCategories);
        tableLayout.removeAllViews();

        // A valid session loads entries only once synced ("Y"); an invalid session loads them
        // unconditionally, and a valid unsynced one keeps whatever jsonArray already held.
        if(sessions.validateSession()) {
            if(sessions.isSynced!=null && sessions.isSynced.equals("Y")) {
                jsonArray = setDBArray();
            }
        } else {
            jsonArray = setDBArray();
        }

        sortedDashboardArray();
        generateIcons();
    }

    private void generateIcons() {
        try {
            if(sortedDashboardArray.length()!=0){
                // Three icons per row: one row for the buttons, one for their labels
                for(int i=0; i < sortedDashboardArray.length(); i++){

                    // Every third entry starts a new icon row and label row, e.g. entries 0-2
                    // share the first pair and entry 3 opens the second. buttonRow and labelRow stay
                    // as fields so the next two entries join the current pair.
                    if(i%3==0) {
                        buttonRow = new TableRow(activity);
                        buttonRow.setGravity(Gravity.CENTER_HORIZONTAL);
                        buttonRow.setPadding(0,10,0,10);
                        buttonRow.setBackgroundColor(Color.parseColor("#ffffff"));
                        tableLayout.addView(buttonRow);
                        labelRow = new TableRow(activity);
                        labelRow.setGravity(Gravity.CENTER_HORIZONTAL);
                        labelRow.setPadding(0,10,0,10);
                        labelRow.setBackgroundColor(Color.parseColor("#ffffff"));
                        tableLayout.addView(labelRow);
                    }

                    JSONObject jsonObject = sortedDashboardArray.getJSONObject(i);

                    String name = jsonObject.getString("name");
                    String action = "@drawable/"+jsonObject.getString("action");

                    // getIdentifier resolves "@drawable/<action>" within the app package and
                    // returns 0 when no such drawable exists, e.g. action "scan" looks up
                    // @drawable/scan.
                    int imageResource = activity.getResources().getIdentifier(action, null, activity.getPackageName());

                    if (imageResource==0){
                        imageResource = activity.getResources().getIdentifier("@drawable/test", null, activity.getPackageName());
                    }

                    // The bitmap comes from whichever resource id was resolved, either the entry's
                    // own drawable or the fallback.
                    Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(),imageResource);

                    //create a rounded bitmapDrawable
                    RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(activity.getResources(), bitmap);
                    //set the corner radius of the bitmap drawable
                    roundedBitmapDrawable.setCornerRadius(20.0f);

                    ImageButton button = new ImageButton(activity);
                    button.setBackground(roundedBitmapDrawable);
                    // The id doubles as the entry's index, which onClick uses to find the entry
                    // again.
                    button.setId(i);
                    button.setPadding(0,50,0,50);

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The entry is re-read at click time from the field, not captured when
                            // the button was built.
                            int id = v.getId();
                            try {
                                JSONObject jsonObject = sortedDashboardArray.getJSONObject(id);
                                String action = jsonObject.getString("action");
                                String activityType = jsonObject.getString("activityType");

                                // Only the four listed activityType values do anything; any other
                                // value makes the tap a no-op.
                                if(activityType.equals("camera")) {
                                    String categoryName = jsonObject.getString("name");
                                    String categoryId = jsonObject.getString("id");
                                    String formId = jsonObject.getString("fId");
                                    goToCameraActivity(categoryId,formId,categoryName,action);
                                } else if(activityType.equals("webview")) {
                                    goToWebviewActivity(action);
                                } else if(activityType.equals("child")) {
                                    goToChildActivity(action);
                                } else if(activityType.equals("other")) {
                                    String categoryName = jsonObject.getString("name");
                                    String categoryId = jsonObject.getString("id");
                                    String formId = jsonObject.getString("fId");
                                    goToOtherActivity(categoryId,formId,categoryName,action);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });

                    // The button returned by the inherited imageButton helper is what gets added
                    // to the current icon row.
                    button = imageButton(button);
                    buttonRow.addView(button);

                    TextView textView = new TextView(activity);
                    textView.setText(name);
                    textView.setTextColor(Color.parseColor("#000000"));
                    textView.setTypeface(null, Typeface.BOLD);

                    // The label in labelRow sits in the same column position as its icon in
                    // buttonRow because both are appended in the same iteration.
                    textView = textView(textView);
                    labelRow.addView(textView);

                }
            }
        } catch (JSONException e) {

        }
    }

    // Sorts the dashboard entries ascending by their "odrId"
    private void sortedDashboardArray() {
        try {
            sortedDashboardArray = new JSONArray();

            List<JSONObject> jsonValues = new ArrayList<JSONObject>();
            // getJSONObject throws if an element is not an object, which skips the sort and leaves
            // sortedDashboardArray empty, so no icons are drawn.
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonValues.add(jsonArray.getJSONObject(i));
            }
            // Collections.sort is stable, so entries with equal odrId keep their original order;
            // e.g. odrIds "3","1","2" come out as 1, 2, 3.
            Collections.sort(jsonValues, new Comparator<JSONObject>() {
                private static final String KEY_NAME = "odrId";

                @Override
                public int compare(JSONObject a, JSONObject b) {
                    String valA = new String();
                    String valB = new String();

                    int valueA = 0;
                    int valueB = 0;

                    // If either entry lacks odrId, both values stay 0 and the pair compares equal,
                    // so it keeps its input order.
                    try {
                        valA = (String) a.get(KEY_NAME);
                        valB = (String) b.get(KEY_NAME);

                        valueA = Integer.valueOf(valA);
                        valueB = Integer.valueOf(valB);

                    } catch (JSONException e) {
                    }

                    // The values are compared as integers, not strings: "2" against "10" gives
                    // 2-10 = -8, so "2" sorts first.
                    return valueA-valueB;
                }
            });

            // Rebuilds the array in sorted order; the loop bound is jsonArray's length, which
            // equals the list's size.
            for (int i = 0; i < jsonArray.length(); i++) {
                sortedDashboardArray.put(jsonValues.get(i));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The current activity is finished here, so back from the web view does not return to this
     * dashboard.
     */
    private void goToWebviewActivity(String action) {
        Intent intent = new Intent(activity,ActivityWebview.class);
        intent.putExtra("action",action);
        intent.putExtra("backpressEnabled","Y");
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Also finishes the current activity before the child ActivityDashboard takes over.
     */
    private void goToChildActivity(String action) {
        Intent intent = new Intent(activity,ActivityDashboard.class);
        intent.putExtra("action",action);
        intent.putExtra("backpressEnabled","Y");
        activity.startActivity(intent);
        activity.finish();
    }

    private void goToCameraActivity(String categoryId,String formId,String category, String action) {
        // A new masterId on every tap, the login id joined with the current millisecond time, e.g.
        // login "u7" at 123456 ms gives "u7_123456".
        CameraUtil.masterId = sessions.loginId + "_" + System.currentTimeMillis();
        // Category id "4" alone marks a selfie capture; every other id sets "N".
        if(categoryId.equals("4")){
            CameraUtil.isSelfie = "Y";
        }else{
            CameraUtil.isSelfie = "N";
        }
        CameraUtil.formId = formId;
        CameraUtil.categoryId = categoryId;
        CameraUtil.category = category;
        // Unlike the web view and child routes, the dashboard is not finished, so back returns to
        // it.
        Intent intent = new Intent(activity, ActivityPermissionsExtended.class);
        intent.putExtra("action",action);
        intent.putExtra("backpressEnabled","Y");
        activity.startActivity(intent);
    }

    /**
     * Sets up the same CameraUtil state as the camera route but opens ActivityChildDashboard
     * instead of the permissions screen.
     */
    private void goToOtherActivity(String categoryId,String formId,String category, String action) {
        CameraUtil.masterId = sessions.loginId + "_" + System.currentTimeMillis();
        if(categoryId.equals("4")){
            CameraUtil.isSelfie = "Y";
        }else{
            CameraUtil.isSelfie = "N";
        }
        CameraUtil.formId = formId;
        CameraUtil.categoryId = categoryId;
        CameraUtil.category = category;
        Intent intent = new Intent(activity, ActivityChildDashboard.class);
        intent.putExtra("action",action);
        intent.putExtra("backpressEnabled","Y");
        activity.startActivity(intent);
    }

    /**
     * Builds plain text buttons directly from the database's default categories, one per row.
     */
    private void dashboardCats2() {
        Cursor cursor = null;
        DBCategory dbCategory = null;
        try {
            dbCategory = new DBCategory(activity);
            dbCategory.open();

            cursor  = dbCategory.getDefaultCategories();

            // moveToFirst returns false on an empty cursor, so no rows are added.
            if(cursor.moveToFirst())
            {
                int i = 0;
                do
                {
                    final String id = cursor.getString(cursor.getColumnIndex("id"));
                    final String name = cursor.getString(cursor.getColumnIndex("name"));
                    final String formId = cursor.getString(cursor.getColumnIndex("formId"));

                    // i%1 is always 0, so every category gets its own row.
                    if(i%1==0) {
                        buttonRow = new TableRow(activity);
                        tableLayout.addView(buttonRow);
                    }

                    Button button = new Button(activity);
                    button.setText(name);
                    button.setId(i);
                    button.setPadding(0,50,0,50);
                    i++;

                    // The listener uses the final id, name and formId captured for this row
                    // instead of looking the entry up by view id.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CameraUtil.masterId = sessions.loginId + "_" + System.currentTimeMillis();
                            if(id.equals("4")){
                                CameraUtil.isSelfie = "Y";
                            }else{
                                CameraUtil.isSelfie = "N";
                            }
                            CameraUtil.formId = formId;
                            CameraUtil.categoryId = id;
                            CameraUtil.category = name;
                            Intent intent = new Intent(activity, ActivityPermissionsExtended.class);
                            activity.startActivity(intent);
                        }
                    });


                    button = button(button);
                    button.setTextSize(17);
                    buttonRow.addView(button);

                }
                while(cursor.moveToNext());
            }

            dbCategory.close();
        } catch (SQLiteException e) {
        } catch (Exception e) {
        } finally {
            // The cursor is closed here whether reading succeeded or an exception was swallowed.
            if(cursor!=null) {
                cursor.close();
            }
        }
    }

}
