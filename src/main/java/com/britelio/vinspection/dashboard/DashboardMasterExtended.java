/*
 * Draws the master list, with one styled button per JSON entry, each optionally followed by Call
 * Customer and Call Requester rows that open the phone dialer. show() clears and configures the
 * table and loads entries through the inherited setDBArray only when the session is valid and
 * synced; otherwise the previously held array is drawn again. Tapping an entry stores its id and
 * form id in CameraUtil static fields and opens the child dashboard with the entry's form and
 * signature step flags.
 */
package com.britelio.vinspection.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.britelio.cramat_lib.camera.CameraUtil;
import com.britelio.cramat_lib.dashboard.DashboardMaster;
import com.britelio.vinspection.R;
import com.britelio.vinspection.activities.ActivityChildDashboard;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardMasterExtended extends DashboardMaster {

    private Activity activity;

    private TableLayout tableLayout;
    /**
     * tr is the row currently being filled; the call helpers reassign it to their own rows.
     */
    private TableRow tr,tr2;

    private JSONArray jsonArray = new JSONArray();

    public DashboardMasterExtended(Activity activity) {
        super(activity);

        this.activity = activity;
    }

    public void show() {

        tableLayout = activity.findViewById(R.id.tableLayoutMaster);
        tableLayout.removeAllViews();

        // Shrinking and stretching all columns makes the buttons share the row width evenly.
        tableLayout.setShrinkAllColumns(true);
        tableLayout.setStretchAllColumns(true);

        if(sessions.validateSession()) {
            if(sessions.isSynced!=null && sessions.isSynced.equals("Y")) {
                jsonArray = setDBArray();
            }
        }

        generateIcons();
    }

    private void generateIcons() {
        try {
            if(jsonArray.length()!=0){
                // One row per entry, followed by optional call buttons
                for(int i=0; i < jsonArray.length(); i++){

                    // i%1 is always 0, so each entry starts its own row.
                    if(i%1==0) {
                        tr = new TableRow(activity);
                        tr.setGravity(Gravity.CENTER_HORIZONTAL);
                        tr.setPadding(0,10,0,10);
                        tr.setBackgroundColor(Color.parseColor("#ffffff"));
                        tableLayout.addView(tr);
                    }

                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    String name = jsonObject.getString("name");
                    // getString throws JSONException when "mobile" or "mobile2" is absent, which
                    // ends the loop through the outer catch and keeps the rows drawn so far.
                    final String mobile = jsonObject.getString("mobile");
                    final String mobile2 = jsonObject.getString("mobile2");

                    Button button = new Button(activity);
                    button.setText(name);
                    button.setBackgroundResource(R.drawable.button_shadow);
                    // The id is the entry's index, used by onClick to fetch the entry from
                    // jsonArray at tap time.
                    button.setId(i);

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int id = v.getId();
                            try {
                                JSONObject jsonObject = jsonArray.getJSONObject(id);
                                String name = jsonObject.getString("name");
                                String masterId = jsonObject.getString("id");
                                String formId = jsonObject.getString("fId");
                                String isFormStepRequired = jsonObject.getString("isFormStepRequired");
                                String isSignatureStepRequired = jsonObject.getString("isSignatureStepRequired");

                                goToChildActivity(masterId,formId,name,isFormStepRequired,isSignatureStepRequired);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    button = button(button);
                    tr.addView(button);

                    // An empty number skips its row; an entry with both numbers produces three
                    // rows: the entry, Call Customer, then Call Requester.
                    if(!mobile.equals("")) {
                        callCustomer(i,mobile);
                    }

                    if(!mobile2.equals("")) {
                        callRequester(i,mobile2);
                    }
                }

            }
        } catch (JSONException e) {}
    }

    /**
     * categoryId is cleared to null so no category left from an earlier category tap carries over;
     * masterId "4" marks a selfie.
     */
    private void goToChildActivity(String masterId,String formId,String name, String isFormStepRequired,String isSignatureStepRequired) {
        CameraUtil.masterId = masterId;
        CameraUtil.formId = formId;
        CameraUtil.categoryId = null;
        if(masterId.equals("4")){
            CameraUtil.isSelfie = "Y";
        }else{
            CameraUtil.isSelfie = "N";
        }
        Intent intent = new Intent(activity,ActivityChildDashboard.class);
        intent.putExtra("backpressEnabled","Y");

        intent.putExtra("isFormStepRequired", isFormStepRequired);
        intent.putExtra("isSignatureStepRequired", isSignatureStepRequired);

        activity.startActivity(intent);
    }

    /**
     * Sets masterId, formId and isSelfie like goToChildActivity but keeps categoryId and passes no
     * step flags.
     */
    private void goToCameraActivity(String masterId,String formId,String name) {
        CameraUtil.masterId = masterId;
        CameraUtil.formId = formId;
        if(masterId.equals("4")){
            CameraUtil.isSelfie = "Y";
        }else{
            CameraUtil.isSelfie = "N";
        }
        Intent intent = new Intent(activity,ActivityChildDashboard.class);
        intent.putExtra("backpressEnabled","Y");
        activity.startActivity(intent);
    }

    /**
     * Overwriting tr is harmless because the next entry creates a fresh row before adding to it.
     */
    private void callCustomer(int i, final String mobile) {
        tr = new TableRow(activity);

        Button button = new Button(activity);
        button.setId(i);
        button.setText("Call Customer");

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL opens the dialer with the number filled in, e.g. "tel:5550100",
                // without placing the call.
                intent.setData(Uri.parse("tel:" + mobile));
                activity.startActivity(intent);
            }
        });

        button = button(button);

        tr.addView(button);
        tableLayout.addView(tr);

    }

    private void callRequester(int i, final String mobile) {
        tr = new TableRow(activity);

        Button button = new Button(activity);
        button.setId(i);
        button.setText("Call Requester");

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + mobile));
                activity.startActivity(intent);
            }
        });

        button = button(button);

        // The 100 px bottom padding on the requester row separates one entry's block from the
        // next.
        tr.setPadding(0,0,0,100);
        tr.addView(button);
        tableLayout.addView(tr);
    }
}
