/*
 * Shows a long "Processing.. Please Wait" toast on creation over the base navigation screen and
 * does nothing else.
 */
package com.britelio.vinspection.activities;

import android.os.Bundle;
import android.widget.Toast;

import com.britelio.cramat_lib.activities.ActivityBaseNavigation;

public class ActivityTest extends ActivityBaseNavigation {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(getApplicationContext(), "Processing.. Please Wait", Toast.LENGTH_LONG).show();
    }
}
