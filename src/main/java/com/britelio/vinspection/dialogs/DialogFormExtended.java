/*
 * Builds a form dialog for the category held in CameraUtil, with form data overwriting allowed,
 * and reports the outcome: confirming broadcasts an intent carrying ok=Y, while cancelling only
 * shows a toast.
 */
package com.britelio.vinspection.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.britelio.cramat_lib.camera.CameraUtil;
import com.britelio.cramat_lib.dialogs.DialogForm;
import com.britelio.vinspection.R;

public class DialogFormExtended extends DialogForm{

    private Activity activity;

    public DialogFormExtended(Activity activity) {
        super(activity);
        this.activity = activity;
        overwriteFormData = true;
        // Reads CameraUtil's static categoryId when the dialog is built, so the form uses whatever
        // category was set at that moment.
        categoryId       = CameraUtil.categoryId;
        getForm();
    }

    @Override
    protected void positiveButton() {
        setPositiveButton(new Runnable() {
            @Override
            public void run() {
                // Listeners registered for this action get the ok extra only from this button; the
                // cancel path sends no broadcast at all.
                Intent myIntent = new Intent("com.cramat.dialogFormIntent");
                myIntent.putExtra("ok","Y");
                activity.sendBroadcast(myIntent);
            }
        });
    }

    @Override
    protected void negativeButton() {
        setNegativeButton(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.toast_cancelled), Toast.LENGTH_LONG).show();
            }
        });
    }

}
