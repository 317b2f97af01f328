/*
 * Permission gate in front of ActivityCamera. If every entry in permissionsRequired is granted, it
 * forwards to ActivityCamera with the action and backpressEnabled extras and finishes. Otherwise
 * onCreate picks one of three paths: a rationale dialog, a dialog leading to the app settings
 * screen, or a plain request. Answers come back through onRequestPermissionsResult, or, after a
 * trip to settings, through onActivityResult and onPostResume, which check only the first
 * permission. Every Cancel button returns to ActivityDashboard and finishes this activity.
 */
package com.britelio.cramat_lib.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.britelio.cramat_lib.R;

/**
 * This is ActivityPermissions class *
 */
public class ActivityPermissions extends ActivityBaseNavigation {

    /**
     * Request code for the app details settings screen; matched in onActivityResult.
     */
    private static final int REQUEST_PERMISSION_SETTING = 101;
    /**
     * Set just before opening the settings screen so that onPostResume rechecks the permission on
     * return; cleared in proceedAfterPermission.
     */
    private boolean sentToSettings = false;
    /**
     * Request code for runtime permission requests; matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_CALLBACK_CONSTANT = 100;
    /**
     * Not assigned in this class. If it is null, hasPermissions returns true and onCreate forwards
     * straight on. Otherwise the code reads element 0, so it needs at least one entry.
     */
    protected String[] permissionsRequired;
    /**
     * Holds one boolean keyed by the first permission's name. It becomes true after any request
     * attempt in onCreate and marks that the user has been asked before.
     */
    private SharedPreferences permissionStatus;
    private TextView txtPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout add_layout = findViewById(R.id.add_layout);
        View child = getLayoutInflater().inflate(R.layout.multiple_permissions, null);
        add_layout.addView(child);

        permissionStatus = getSharedPreferences("permissionStatus", MODE_PRIVATE);
        txtPermissions = findViewById(R.id.txtPermissions);

        // Rationale true means an earlier request was denied without "don't ask again". Rationale
        // false has two causes, a first request or a permanent refusal. The stored flag tells them
        // apart: if it is set, only the settings screen can still grant, and if not, the
        // permissions are simply requested.
        if (!hasPermissions(this, permissionsRequired)) {

            if (showPermission(this, permissionsRequired)) {

                //When Permission is denied 1st time
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("Need Multiple Permissions");
                builder.setMessage("This app needs Camera, Location, storage and phone permissions.");
                // Only this first dialog is non-cancellable, so the user must choose Grant or
                // Cancel.
                builder.setCancelable(false);
                builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        ActivityCompat.requestPermissions(ActivityPermissions.this, permissionsRequired, PERMISSION_CALLBACK_CONSTANT);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent backIntent = new Intent();
                        backIntent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".activities.ActivityDashboard"));
                        startActivity(backIntent);
                        finish();
                    }
                });

                builder.show();

            } else if (permissionStatus.getBoolean(permissionsRequired[0], false)) {//When Permission is denied 2nd time
                //Previously Permission Request was cancelled with 'Dont Ask Again',
                // Redirect to Settings after showing Information about why you need the permission
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Need Multiple Permissions");
                builder.setMessage("This app needs Camera and Location permissions.");
                builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Set before launching settings, because returning from there resumes this
                        // activity and onPostResume must know to recheck.
                        sentToSettings = true;
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A "package" URI with this app's package name opens this app's own
                        // details page.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
                        Toast.makeText(getBaseContext(), "Go to Permissions to Grant  Camera and Location", Toast.LENGTH_LONG).show();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent backIntent = new Intent();
                        backIntent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".activities.ActivityDashboard"));
                        startActivity(backIntent);
                        finish();
                    }
                });
                builder.show();
            } else {
                //just request the permission
                ActivityCompat.requestPermissions(this, permissionsRequired, PERMISSION_CALLBACK_CONSTANT);
            }

            // Set on all three paths right away, since request results arrive later through
            // callbacks.
            txtPermissions.setText("Permissions Required");

            // The flag is written after every non-granted start, including the first. The next
            // launch without a rationale therefore takes the settings path. commit writes
            // synchronously before onCreate returns.
            SharedPreferences.Editor editor = permissionStatus.edit();
            editor.putBoolean(permissionsRequired[0], true);
            editor.commit();
        } else {
            //You already have the permission, just go ahead.
            proceedAfterPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_CALLBACK_CONSTANT) {
            // Starts false and the loop breaks at the first denial, so an empty grantResults array
            // also counts as not granted. For example, [GRANTED, DENIED] gives false.
            boolean allgranted = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    allgranted = true;
                } else {
                    allgranted = false;
                    break;
                }
            }

            if (allgranted) {
                proceedAfterPermission();
            } else if (showPermission(this, permissionsRequired)) {
                txtPermissions.setText("Permissions Required");
                //permission is denied (this is the first time, when "never ask again" is not checked) so ask again explaining the usage of permission
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Need Multiple Permissions");
                builder.setMessage("This app needs Camera and Location permissions.");
                builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.cancel();
                        ActivityCompat.requestPermissions(ActivityPermissions.this, permissionsRequired, PERMISSION_CALLBACK_CONSTANT);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent backIntent = new Intent();
                        backIntent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".activities.ActivityDashboard"));
                        startActivity(backIntent);
                        finish();
                    }
                });
                builder.show();
            } else {
                Toast.makeText(getBaseContext(), "Unable to get Permission", Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PERMISSION_SETTING) {
            // Only the first permission is checked on return from settings.
            if (ActivityCompat.checkSelfPermission(this, permissionsRequired[0]) == PackageManager.PERMISSION_GRANTED) {
                //Got Permission
                proceedAfterPermission();
            }
        }

    }

    private void proceedAfterPermission() {
        //We've got the permission, now we can proceed further

        sentToSettings = false;
        //Call the next activity
        Intent myIntent = new Intent();
        myIntent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".activities.ActivityCamera"));
        myIntent.putExtra("action", action);
        myIntent.putExtra("backpressEnabled", backpressEnabled);
        startActivity(myIntent);
        // finish drops this gate from the back stack, so back from ActivityCamera does not return
        // here.
        finish();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Covers the return from settings when onActivityResult alone does not proceed.
        if (sentToSettings) {
            if (ActivityCompat.checkSelfPermission(this, permissionsRequired[0]) == PackageManager.PERMISSION_GRANTED) {
                //Got Permission
                proceedAfterPermission();
            }
        }
    }

    /**
     * Returns false at the first permission not granted, and true when context or the array is
     * null or empty.
     */
    private boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true as soon as any index needs a rationale, and false when context or the array is
     * null.
     */
    private boolean showPermission(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (int i = 0; i < permissions.length; i++) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionsRequired[i])) {
                    return true;
                }
            }
        }
        return false;
    }
}
