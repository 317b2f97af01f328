/*
 * Drives the checklist screen for the case in CameraUtil.masterId: pictures, an optional survey
 * form and an optional signature. The check methods read each step's done flag from the local
 * databases: geolog image rows per camera button, a form data row, and a "signature_" image row.
 * ButtonStatus turns those flags and the two Y/N requirement extras into button colours, labels
 * and visibility. The flags are refreshed in onStart and whenever a form or signature dialog
 * broadcasts "ok" = "Y". Saving re-checks everything, marks the case under_process, moves its temp
 * geolog rows to pending, starts an upload and returns to ActivityDashboard.
 */
package com.britelio.vinspection.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.britelio.cramat_lib.activities.ActivityBaseNavigation;
import com.britelio.cramat_lib.camera.CameraButtons;
import com.britelio.cramat_lib.camera.CameraUtil;
import com.britelio.cramat_lib.db.DBFormData;
import com.britelio.cramat_lib.db.DBGeolog;
import com.britelio.cramat_lib.db.DBMaster;
import com.britelio.cramat_lib.dialogs.DialogImageView_FI;
import com.britelio.cramat_lib.dialogs.DialogSignature;
import com.britelio.cramat_lib.upload.Upload;
import com.britelio.vinspection.R;
import com.britelio.vinspection.dialogs.DialogFormExtended;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityChildDashboard extends ActivityBaseNavigation {

    /**
     * The setup methods called from onCreate bind these; ButtonStatus and the save handler later
     * change their look and visibility.
     */
    private Button viewButton, cameraButton, formButton, signatureButton, saveButton;

    private DialogSignature dialogSignature;
    private DialogImageView_FI dialogImageView_FI;

    /**
     * Y or N flags read from the launching intent's extras in onStart; ButtonStatus and
     * allStepsCompleted compare them with equals, so both must be set before either runs.
     */
    private String isFormStepRequired, isSignatureStepRequired;
    /**
     * Cached step results, written only by checkAllImages, checkFormData and checkSignatureImage.
     */
    private boolean pictureStep = false, formStep = false, signatureStep = false;

    private TextView tv;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout addLayout = findViewById(R.id.add_layout);
        View view = getLayoutInflater().inflate(R.layout.dashboard_child, null);
        addLayout.addView(view);

        // Each setup call binds one button and its click handler; all must run before ButtonStatus
        // in onStart, which reads every button field.
        goToCameraActivity();

        signatureButton();

        processForm();

        viewImagesButton();

        tv = findViewById(R.id.case_name);
        tv.setText("Complete the below steps for case ID "+CameraUtil.masterId);

        dialogSignature = new DialogSignature(this);

        saveDataAndUpload();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Bundle extras = getIntent().getExtras();
        if (null != extras){
            isFormStepRequired = extras.getString("isFormStepRequired");
            isSignatureStepRequired = extras.getString("isSignatureStepRequired");
        }

        // The flags are recomputed from the databases on every start, so returning from the camera
        // activity shows current progress.
        checkAllImages();
        checkSignatureImage();
        checkFormData();

        // Rebuilt for the current case on each start, so the view-pictures button shows images for
        // this masterId.
        dialogImageView_FI = new DialogImageView_FI(this);
        dialogImageView_FI.getData(CameraUtil.masterId);

        // Runs after the three checks because it only reads the cached flags they set.
        ButtonStatus();

        // Register to receive the form and signature dialog broadcasts.
        registerReceiver(mMessageReceiver, new IntentFilter("com.cramat.dialogFormIntent"));
        // Registering here pairs with unregisterReceiver in onStop, so broadcasts are handled only
        // while the activity is started.
        registerReceiver(mMessageReceiver, new IntentFilter("com.cramat.dialogSignatureFormIntent"));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregister while the activity is stopped.
        unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The signature and save buttons start hidden and are shown only when earned. The signature
     * button appears once pictures are done and the signature is required, and the save button
     * appears once allStepsCompleted is true. Completed steps get the primary colour and a check
     * mark prefix. Nothing here sets the form button visible, so once hidden it stays hidden.
     */
    private void ButtonStatus(){
        signatureButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);

        if (isFormStepRequired.equals("N"))
            formButton.setVisibility(View.GONE);

        if (isSignatureStepRequired.equals("N"))
            signatureButton.setVisibility(View.GONE);

        if (pictureStep){
            cameraButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            cameraButton.setText("(\u2713)   Pictures");

            if (isSignatureStepRequired.equals("Y"))
                signatureButton.setVisibility(View.VISIBLE);
        }

        if (formStep) {
            formButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            formButton.setText("(\u2713)   Survey Form");
        }

        if (signatureStep){
            signatureButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            signatureButton.setText("(\u2713)   Signature");
        }

        if (allStepsCompleted()){
            saveButton.setBackgroundColor(Color.GREEN);
            saveButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pictures are always required; the form and signature steps count only when their flag is
     * "Y". Example: form "Y", signature "N", pictureStep true and formStep false gives false, and
     * once formStep is true it gives true. A flag other than Y or N matches no branch and gives
     * false.
     */
    private boolean allStepsCompleted(){
        if (pictureStep) {
            if (isFormStepRequired.equals("Y") && isSignatureStepRequired.equals("Y")){
                if (formStep && signatureStep)
                    return true;
            } else if (isFormStepRequired.equals("N") && isSignatureStepRequired.equals("N")){
                return true;
            } else if (isFormStepRequired.equals("Y") && isSignatureStepRequired.equals("N")){
                if (formStep)
                    return true;
            } else if (isFormStepRequired.equals("N") && isSignatureStepRequired.equals("Y")){
                if (signatureStep)
                    return true;
            }
        }

        return false;
    }

    // Handler for the form and signature dialog broadcasts; refreshes the
    // step states when the "ok" extra is "Y".
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast must carry an "ok" extra; any value other than "Y" leaves the screen
            // unchanged.
            String message = intent.getExtras().getString("ok");
            if(message.equals("Y")) {
                checkAllImages();
                checkFormData();
                checkSignatureImage();
                ButtonStatus();
            }
        }
    };

    /**
     * Sets the case's master record status to under_process; the cursor is closed in finally even
     * if the update throws.
     */
    private void updateMasterStatus(){
        Cursor cursor = null;

        try {
            DBMaster dbMaster = new DBMaster(this);
            dbMaster.open();
            cursor = dbMaster.updateStatus("under_process", CameraUtil.masterId);
            cursor.moveToFirst();
            dbMaster.close();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Moves this case's geolog rows from temp to pending before Upload is constructed, so the rows
     * are already pending at that point.
     */
    public void updateTempToPending(){
        DBGeolog dbGeolog = new DBGeolog(this);
        dbGeolog.open();
        dbGeolog.updateTempToPending(CameraUtil.masterId);
        dbGeolog.close();

        new Upload(this);
    }

    private void saveDataAndUpload(){
        saveButton = findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-reads all three states at click time instead of trusting the cached flags, so
                // a step undone since the last refresh blocks the save.
                checkAllImages();
                checkSignatureImage();
                checkFormData();

                if (allStepsCompleted()) {
                    // Only a complete case gets the status change, the pending move and the
                    // upload; the screen then hands control back to ActivityDashboard and
                    // finishes.
                    updateMasterStatus();
                    updateTempToPending();
                    tv.setText("Saving &  Uploading");
                    saveButton.setVisibility(View.GONE);
                    formButton.setVisibility(View.GONE);
                    cameraButton.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "Saving &  Uploading", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(ActivityChildDashboard.this, ActivityDashboard.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    private void viewImagesButton(){
        viewButton = findViewById(R.id.view_pictures);
        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dialogImageView_FI is created in onStart, which runs before the view can be
                // clicked.
                dialogImageView_FI.alertDialogBox();
            }
        });
    }

    private void processForm(){
        formButton = findViewById(R.id.survey_form);
        formButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DialogFormExtended(ActivityChildDashboard.this);
            }
        });
    }

    private void signatureButton(){
        signatureButton = findViewById(R.id.signature);
        signatureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogSignature.createDialog(CameraUtil.masterId);
            }
        });
    }

    private void goToCameraActivity() {
        cameraButton = findViewById(R.id.camera);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the camera flow through ActivityPermissionsExtended with the inherited
                // action value and backpressEnabled as the string "Y"; new pictures are picked up
                // by checkAllImages when onStart runs again.
                Intent intent = new Intent(ActivityChildDashboard.this, ActivityPermissionsExtended.class);
                intent.putExtra("action", action);
                intent.putExtra("backpressEnabled", "Y");
                startActivity(intent);
            }
        });
    }

    /**
     * pictureStep becomes true only when every button from CameraButtons has an image row.
     * Example: with 3 buttons and 2 images, completeStatus reaches 2, which is less than 3, so the
     * result is false. An empty list needs no pictures and gives true. If the list is missing,
     * pictureStep keeps its previous value.
     */
    private void checkAllImages(){
        Cursor cursor = null;

        CameraButtons cameraButtons = new CameraButtons(this);
        JSONArray jsonArray = cameraButtons.jsonArray(CameraUtil.masterId);

        try{
            int completeStatus = 0;
            pictureStep = jsonArray.length() == 0;

            DBGeolog dbGeolog = new DBGeolog(this);
            dbGeolog.open();

            for (int i = 0; i < jsonArray.length(); i++){
                try{
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String buttonId = jsonObject.getString("id");

                    // Closes the previous button's cursor before the variable is reused; the last
                    // one is closed in finally.
                    if (cursor != null)
                        cursor.close();
                    cursor = dbGeolog.getImage(CameraUtil.masterId, buttonId);
                    boolean image = cursor.moveToFirst();

                    if (image){
                        completeStatus++;
                        if (completeStatus >= jsonArray.length()){
                            pictureStep = true;
                        } else {
                            pictureStep = false;
                        }
                    }
                } catch (JSONException e){
                    // A malformed button entry is logged and skipped, so it is never counted and a
                    // non-empty list then cannot reach pictureStep true.
                    e.printStackTrace();
                }
            }

            dbGeolog.close();

        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    private void checkSignatureImage(){
        Cursor cursor = null;

        try {
            DBGeolog dbGeolog = new DBGeolog(this);
            dbGeolog.open();
            // The signature is stored as a geolog image under the fixed button id "signature_", so
            // any row for that id marks the step done.
            cursor = dbGeolog.getImage(CameraUtil.masterId, "signature_");
            boolean image = cursor.moveToFirst();

            if (image) {
                signatureStep = true;
            } else{
                signatureStep = false;
            }

            dbGeolog.close();

        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    private void checkFormData(){
        Cursor cursor = null;

        try {
            DBFormData dbFormData = new DBFormData(this);
            dbFormData.open();
            cursor = dbFormData.getFormData(CameraUtil.masterId);

            // Any form data row for the case counts as a completed form; its fields are not
            // examined.
            if (cursor.moveToFirst()){
                formStep = true;
            } else {
                formStep = false;
            }

            dbFormData.close();

        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), ActivityDashboard.class);
        // With CLEAR_TOP, if an ActivityDashboard is already in the task, every activity above it
        // is closed; finish also closes this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
