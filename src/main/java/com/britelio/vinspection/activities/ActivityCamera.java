package com.britelio.vinspection.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.britelio.cramat_lib.activities.ActivityBaseNavigation;
import com.britelio.cramat_lib.camera.CameraButtons;
import com.britelio.cramat_lib.camera.CameraGpsData;
import com.britelio.cramat_lib.camera.CameraPreview;
import com.britelio.cramat_lib.camera.CameraTakeVideo;
import com.britelio.cramat_lib.camera.CameraUtil;
import com.britelio.cramat_lib.db.DBGeolog;
import com.britelio.cramat_lib.library.MinMaxAccuracy;
import com.britelio.vinspection.R;
import com.britelio.vinspection.camera.CameraProcessUpload;
import com.britelio.vinspection.camera.CameraThumbnails;
import com.britelio.vinspection.dialogs.DialogCategoryExtended;
import com.britelio.vinspection.dialogs.DialogImageViewExtended;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The camera. For a case (CameraUtil.masterId names a master row) it offers one button per entry of
 * the case's cameraButtons and shows the thumbnails of its pictures. For a camera category of the
 * dashboard it offers the one take-picture button; after the shot the category dialog (GpsBasedCats)
 * or the picture dialog leads to the survey form, and saving the form uploads the shot and returns
 * to the dashboard. The recording toggle records a video instead. Every shot is stored as a "temp"
 * geolog row with the fix of its click.
 */
public class ActivityCamera extends ActivityBaseNavigation {

    private CameraPreview cameraPreview;
    private CameraGpsData cameraGpsData;
    private CameraUtil cameraUtil;
    private CameraTakeVideo cameraTakeVideo;
    private CameraThumbnails cameraThumbnails;
    private MinMaxAccuracy minMaxAccuracy;
    private String pictureSizes, previewSizes;

    // null for a camera category, which has no master row
    private JSONArray cameraButtons;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout addLayout = findViewById(R.id.add_layout);
        View view = getLayoutInflater().inflate(R.layout.camera, addLayout, false);
        addLayout.addView(view);

        cameraPreview = new CameraPreview(this);
        FrameLayout preview = findViewById(R.id.cameraPreview);
        preview.addView(cameraPreview);
        pictureSizes = cameraPreview.pictureSizes();
        previewSizes = cameraPreview.previewSizes();

        // The poll writes to both views, so they are set before it starts.
        cameraGpsData = new CameraGpsData(this);
        cameraGpsData.tvGpsInfo = findViewById(R.id.gpsInfo);
        cameraGpsData.tvLocationInfo = findViewById(R.id.locationInfo);
        cameraGpsData.displayGpsData();

        cameraUtil = new CameraUtil(this);
        minMaxAccuracy = new MinMaxAccuracy(this);
        cameraThumbnails = new CameraThumbnails(this);

        takePictureButtons();

        // The whole button column hides while a video records.
        cameraTakeVideo = new CameraTakeVideo(this);
        cameraTakeVideo.recordVideoButton(cameraPreview, findViewById(R.id.buttonsLayout), cameraGpsData, new Runnable() {
            @Override
            public void run() {
                storeRecord(CameraUtil.category, CameraUtil.categoryId);
                afterCapture();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // DialogFormExtended broadcasts this once the category's form is saved.
        registerReceiver(formReceiver, new IntentFilter("com.cramat.dialogFormIntent"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(formReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cameraTakeVideo.cancelTimer();
        cameraGpsData.stopGps();
        cameraPreview.releaseCamera();
    }

    private BroadcastReceiver formReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getExtras().getString("ok");
            if (message.equals("Y")) {
                new CameraProcessUpload(ActivityCamera.this);
                goToDashboard();
                finish();
            }
        }
    };

    private void takePictureButtons() {
        cameraButtons = new CameraButtons(this).jsonArray(CameraUtil.masterId);

        Button takePicture = findViewById(R.id.takePicture);
        if (cameraButtons == null) {
            takePicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    takePicture("image", CameraUtil.category, CameraUtil.categoryId);
                }
            });
            return;
        }

        takePicture.setVisibility(View.GONE);
        LinearLayout buttonsLayout = findViewById(R.id.buttonsLayout);
        for (int i = 0; i < cameraButtons.length(); i++) {
            try {
                JSONObject jsonObject = cameraButtons.getJSONObject(i);
                final String buttonId = jsonObject.getString("id");
                final String name = jsonObject.getString("name");

                Button button = new Button(this);
                button.setText(name);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        takePicture(buttonId, name, buttonId);
                    }
                });
                buttonsLayout.addView(button);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cameraThumbnails.getThumbnails(CameraUtil.masterId);
    }

    /**
     * The file name starts with the prefix, a case's button id, so that DBGeolog.getImage finds the
     * button's picture, e.g. "front_101_7_1700000000000.jpg".
     */
    private void takePicture(String prefix, final String category, final String categoryId) {
        // Refreshes CameraUtil.accu and the rest of the fix before the range check reads it.
        cameraUtil.setVars(cameraGpsData, pictureSizes, previewSizes);
        if (minMaxAccuracy.isInRange(CameraUtil.accu)) {
            CameraUtil.filename = prefix + "_" + sessions.loginId + "_" + CameraUtil.masterId + "_" + System.currentTimeMillis() + ".jpg";
            cameraPreview.takePicture(CameraUtil.filename, new Runnable() {
                @Override
                public void run() {
                    storeRecord(category, categoryId);
                    afterCapture();
                }
            });
        } else {
            Toast.makeText(this, getResources().getString(R.string.accuracy_between) + minMaxAccuracy.minAccuracy() + " & " + minMaxAccuracy.maxAccuracy(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The shot in CameraUtil.filename with the fix of its click, as a "temp" row of the case or
     * category in CameraUtil.masterId.
     */
    private void storeRecord(String category, String categoryId) {
        DBGeolog dbGeolog = new DBGeolog(this);
        dbGeolog.open();
        dbGeolog.insertRecord(CameraUtil.masterId, Float.toString(CameraUtil.lat), Float.toString(CameraUtil.lon),
                Float.toString(CameraUtil.accu), Float.toString(CameraUtil.alt), CameraUtil.filename,
                category, categoryId, "", sessions.loginId, sessions.sessionId,
                CameraUtil.capturedDateTime, CameraUtil.gpsDateTime, "temp", 0, CameraUtil.extraData);
        dbGeolog.close();
    }

    /**
     * A case shows the new thumbnail. A category takes one shot: the button hides until
     * CameraRestartStages drops a rejected shot, and the dialog leads on to the form.
     */
    private void afterCapture() {
        if (cameraButtons != null) {
            cameraThumbnails.getThumbnails(CameraUtil.masterId);
            return;
        }

        findViewById(R.id.takePicture).setVisibility(View.GONE);
        if (getResources().getBoolean(R.bool.GpsBasedCats))
            new DialogCategoryExtended(this);
        else
            new DialogImageViewExtended(this);
    }
}
