/*
 * Entry screen that shows a loading layout and a splash image, then sets up background work. When
 * the session is valid it may restart ServiceSettings, starts an Upload and schedules periodic
 * work, using an alarm before Lollipop and jobs from Lollipop on, then creates a DashboardThread.
 * Without a valid session, control passes to Settings to fetch server data and open the dashboard.
 * Validation runs before any of this: always when a session exists, and otherwise only when the
 * isValidationRequiredOnStart resource is true.
 */
package com.britelio.cramat_lib.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.britelio.cramat_lib.R;
import com.britelio.cramat_lib.alarm.Alarm;
import com.britelio.cramat_lib.dashboard.DashboardThread;
import com.britelio.cramat_lib.library.UserFunctions;
import com.britelio.cramat_lib.scheduler.Util;
import com.britelio.cramat_lib.services.ServiceSettings;
import com.britelio.cramat_lib.settings.Settings;
import com.britelio.cramat_lib.upload.Upload;

public class ActivityMain extends ActivityBaseNavigation {
    private String TAG = "ActivityMain.java";

    /**
     * Assigned only on the valid-session path of activityHandler; stays null otherwise.
     */
    private DashboardThread dashboardThread;

    //onCreate Method
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //check user is already logged in or not
        if (sessions.validateSession()) {
            checkValidation();
        } else {
            if (getResources().getBoolean(R.bool.isValidationRequiredOnStart)) {
                checkValidation();
            }
        }
        // The splash logo is set after activityHandler has added the loading layout to add_layout.
        activityHandler();
        setSplashLogo();
    }

    /*
     *This method handles all the before create activities
     * */
    private void activityHandler() {
        RelativeLayout add_layout = findViewById(R.id.add_layout);
        View childLayout = getLayoutInflater().inflate(R.layout.loading, null);
        add_layout.addView(childLayout);

        if (sessions.validateSession()) {
            reloadSettings();//to reload settings when requested by another activity
            reloadSettingsOnUpgrade();//to reload settings on upgrade
            new Upload(this);//to upload pending records
            //Below Lollipop
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                resetAlarm();
            } else {//Lollipop and above
                //for refreshing settings
                Util.scheduleSettingsJob(this);
                //for upload pending files
                Util.scheduleUploadJob(this);
                //for GPS service
                Util.scheduleGPSJob(this);
                //for monitor location
                Util.scheduleLocationJob(this,5);
            }
            dashboardThread = new DashboardThread(this);
        } else {
            // Without a valid session nothing is uploaded or scheduled here, and the flow
            // continues through Settings.
            Settings settings = new Settings(this);
            settings.threadToFetchServerDataAndOpenDashboard();
        }
    }

    private void setSplashLogo() {
        // If getGraphics returns null, the image view keeps whatever the layout gave it.
        Bitmap bm = getGraphics("splashLogo.png", 800, 800);
        if (bm != null) {
            ImageView imageView = findViewById(R.id.imageView);
            imageView.setImageBitmap(bm);
        }
    }

    //Reset the alarm for upload records
    private void resetAlarm() {
        startServices();
    }

    //To reload settings when requested by another activity
    private void reloadSettings() {
        Intent i = getIntent();
        Bundle extras = i.getExtras();
        if (extras != null) {
            String settingsAction = extras.getString("settings");
            if (settingsAction != null) {
                // Only these two values start ServiceSettings; ActivityReloadSettings sends the
                // first one. Missing extras, a missing key or any other value do nothing.
                if (settingsAction.equals("requestFromActivityReloadSettings") || settingsAction.equals("requestFromActivityLogin")) {
                    Intent serviceIntent = new Intent(this, ServiceSettings.class);
                    startService(serviceIntent);
                }
            }
        }
    }

    private void reloadSettingsOnUpgrade() {
        // A null stored version name skips the upgrade check entirely.
        if (sessions.versionName != null) {
            UserFunctions userFunctions = new UserFunctions(ActivityMain.this);
            String versionName = userFunctions.getVersionName();
            // Any difference in version name, not only a newer one, forces a sync. It sets the
            // same two flags ActivityReloadSettings sets, then starts ServiceSettings.
            if (!sessions.versionName.equals(versionName)) {
                //Allow Sync
                sessions.SavePreferences("SYNC_ON_REQUEST", "Y");
                sessions.SavePreferences("IS_SYNCED", "N");
                Intent serviceIntent = new Intent(this, ServiceSettings.class);
                startService(serviceIntent);
            }
        }
    }

    private void startServices() {
        Alarm alarm = new Alarm();
        // Stopping before starting means each call resets the alarm.
        alarm.stopAlarm(this);
        alarm.startAlarm(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
