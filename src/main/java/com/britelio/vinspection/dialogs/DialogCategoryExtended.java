/*
 * Ties a category dialog's buttons to the next step: confirming opens the extended form dialog on
 * the same activity, and declining restarts the camera flow for the inherited image name.
 */
package com.britelio.vinspection.dialogs;

import android.app.Activity;

import com.britelio.cramat_lib.camera.CameraRestartStages;
import com.britelio.cramat_lib.dialogs.DialogCategory;

public class DialogCategoryExtended extends DialogCategory{

    /**
     * Stored so the button callbacks, which run later, can open the next screen on this activity.
     */
    private Activity activity;

    public DialogCategoryExtended(Activity activity) {
        super(activity);
        this.activity = activity;
        getForm();
    }

    @Override
    protected void positiveButton() {
        setPositiveButton(new Runnable() {
            @Override
            public void run() {
                new DialogFormExtended(activity);
            }
        });
    }

    @Override
    protected void negativeButton() {
        setNegativeButton( new Runnable() {
            @Override
            public void run() {
                new CameraRestartStages(activity, imageName);
            }
        });
    }

}
