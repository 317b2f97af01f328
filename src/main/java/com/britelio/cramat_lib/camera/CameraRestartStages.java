package com.britelio.cramat_lib.camera;

import android.app.Activity;
import android.view.View;

import com.britelio.cramat_lib.R;
import com.britelio.cramat_lib.db.DBGeolog;

import java.io.File;

/**
 * Drops a shot that the user turned down, its file in the pictures folder and its geolog row, and
 * shows the take-picture button again for the next one.
 */
public class CameraRestartStages {

    public CameraRestartStages(Activity activity, String imageName) {
        File imagesFolder = CameraUtil.imagesFolder(activity);
        new File(imagesFolder, imageName).delete();

        DBGeolog dbGeolog = new DBGeolog(activity);
        dbGeolog.open();
        dbGeolog.db.delete("geolog", "imageName=?", new String[]{imageName});
        dbGeolog.close();

        CameraUtil.filename = null;
        activity.findViewById(R.id.takePicture).setVisibility(View.VISIBLE);
    }
}
