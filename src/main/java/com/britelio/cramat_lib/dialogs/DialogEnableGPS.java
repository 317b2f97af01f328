package com.britelio.cramat_lib.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

/**
 * Shown when no location provider is on: asks the user to turn location on and opens the location
 * settings.
 */
public class DialogEnableGPS {

    private Activity activity;

    public DialogEnableGPS(Activity activity) {
        this.activity = activity;

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle("GPS is off");
        builder.setMessage("Location is needed for the pictures. Turn it on in the settings?");
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                DialogEnableGPS.this.activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
