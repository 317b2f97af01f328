package com.britelio.cramat_lib.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.britelio.cramat_lib.camera.CameraUtil;
import com.britelio.cramat_lib.library.ResizeImage;

import java.io.File;

/**
 * Shows the shot just taken (imageName, CameraUtil.filename) for the category in CameraUtil. OK
 * runs the positive runnable, Cancel the negative one. Subclasses fill positiveButton() /
 * negativeButton() and call getImageView().
 */
public class DialogImageView {

    private Activity activity;

    protected String imageName;

    private Runnable positiveRunnable, negativeRunnable;

    public DialogImageView(Activity activity) {
        this.activity = activity;
        imageName = CameraUtil.filename;
    }

    public void setPositiveButton(Runnable runnable) {
        positiveRunnable = runnable;
    }

    public void setNegativeButton(Runnable runnable) {
        negativeRunnable = runnable;
    }

    protected void positiveButton() {
    }

    protected void negativeButton() {
    }

    public void getImageView() {
        positiveButton();
        negativeButton();

        File imagesFolder = CameraUtil.imagesFolder(activity);
        ImageView imageView = new ImageView(activity);
        imageView.setImageBitmap(new ResizeImage(imagesFolder + "/" + imageName, 600, 600, 800).resize());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(CameraUtil.category);
        builder.setView(imageView);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (positiveRunnable != null)
                    positiveRunnable.run();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (negativeRunnable != null)
                    negativeRunnable.run();
            }
        });
        builder.show();
    }
}
