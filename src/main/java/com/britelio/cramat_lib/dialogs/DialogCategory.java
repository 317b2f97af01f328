package com.britelio.cramat_lib.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;

import androidx.appcompat.app.AlertDialog;

import com.britelio.cramat_lib.camera.CameraCategorySelector;
import com.britelio.cramat_lib.camera.CameraUtil;
import com.britelio.cramat_lib.db.DBGeolog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Asks for the category of the shot just taken (imageName, CameraUtil.filename) among the
 * categories of the place: CameraCategorySelector with the city id and fix of the shot. OK stores
 * the choice on the shot's temp rows and in CameraUtil, then runs the positive runnable; Cancel
 * runs the negative one. Subclasses fill positiveButton() / negativeButton() and call getForm().
 */
public class DialogCategory {

    private Activity activity;

    protected String imageName;

    private Runnable positiveRunnable, negativeRunnable;

    public DialogCategory(Activity activity) {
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

    public void getForm() {
        positiveButton();
        negativeButton();

        final ArrayList<HashMap<String, String>> listData = new CameraCategorySelector(activity,
                CameraUtil.cityId, CameraUtil.lat, CameraUtil.lon).listData();

        // The category chosen on the dashboard is selected when the place offers it.
        String[] names = new String[listData.size()];
        final int[] selected = {0};
        for (int i = 0; i < listData.size(); i++) {
            names[i] = listData.get(i).get("NAME");
            if (listData.get(i).get("ID").equals(CameraUtil.categoryId))
                selected[0] = i;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Select Category");
        builder.setCancelable(false);
        builder.setSingleChoiceItems(names, selected[0], new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                selected[0] = which;
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listData.size() != 0)
                    updateCategory(listData.get(selected[0]));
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

    /**
     * updateCategory runs through rawQuery, so its cursor is moved to run it.
     */
    private void updateCategory(HashMap<String, String> category) {
        CameraUtil.categoryId = category.get("ID");
        CameraUtil.category = category.get("NAME");

        Cursor cursor = null;
        try {
            DBGeolog dbGeolog = new DBGeolog(activity);
            dbGeolog.open();
            cursor = dbGeolog.updateCategory(CameraUtil.category, CameraUtil.categoryId, CameraUtil.masterId);
            cursor.moveToFirst();
            dbGeolog.close();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }
}
