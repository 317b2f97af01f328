/*
 * Runs the child dashboard's save sequence as soon as it is constructed. It marks the case in
 * CameraUtil.masterId as under_process in the master table. It then moves that case's geolog rows
 * from temp to pending and constructs Upload.
 */
package com.britelio.vinspection.camera;

import android.app.Activity;
import android.database.Cursor;

import com.britelio.cramat_lib.camera.CameraUtil;
import com.britelio.cramat_lib.db.DBGeolog;
import com.britelio.cramat_lib.db.DBMaster;
import com.britelio.cramat_lib.upload.Upload;

public class CameraProcessUpload{

    private Activity activity;

    public CameraProcessUpload(Activity activity){
        this.activity = activity;

        updateCategoryStatus();
        updateTempToPending();
    }

    private void updateCategoryStatus(){
        Cursor cursor = null;

        try {
            DBMaster dbMaster = new DBMaster(activity);
            dbMaster.open();
            // The cursor is closed in finally even if opening or the update throws.
            cursor = dbMaster.updateStatus("under_process", CameraUtil.masterId);
            cursor.moveToFirst();
            dbMaster.close();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    private void updateTempToPending(){
        DBGeolog dbGeolog = new DBGeolog(activity);
        dbGeolog.open();
        dbGeolog.updateTempToPending(CameraUtil.masterId);
        dbGeolog.close();

        new Upload(activity);
    }
}
