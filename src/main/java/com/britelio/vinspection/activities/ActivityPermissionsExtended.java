package com.britelio.vinspection.activities;

import android.Manifest;
import android.os.Bundle;

import com.britelio.cramat_lib.activities.ActivityPermissions;

/**
 * The permissions the camera needs; once they are granted ActivityPermissions opens ActivityCamera.
 */
public class ActivityPermissionsExtended extends ActivityPermissions {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which checks them. The first one also keys the
        // "asked before" flag.
        permissionsRequired = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO};
        super.onCreate(savedInstanceState);
    }
}
