/*
 * Has no layout of its own. It sets SYNC_ON_REQUEST to Y and IS_SYNCED to N, shows a toast, and
 * sends the Firebase token when the session is valid. It then reopens ActivityMain with the
 * settings extra that makes ActivityMain start ServiceSettings, and finishes.
 */
package com.britelio.cramat_lib.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.britelio.cramat_lib.R;
import com.britelio.cramat_lib.fcm.FirebaseTokenToServer;

/**
 * This is ActivityReloadSettings class *
 */
public class ActivityReloadSettings extends ActivityBaseNavigation {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Allow Sync
        sessions.SavePreferences("SYNC_ON_REQUEST", "Y");
        sessions.SavePreferences("IS_SYNCED", "N");

        Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_sync_started), Toast.LENGTH_LONG).show();

        //send the Firebase token to the server
        if (sessions.validateSession()) {
            new FirebaseTokenToServer(this);
        }

        Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
        intent.putExtra("settings", "requestFromActivityReloadSettings");
        // CLEAR_TOP removes activities above an existing ActivityMain. Without SINGLE_TOP that
        // instance is recreated, so its onCreate runs again and reads the extra.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
