/*
 * Fills the activity's thumbnailLayout with one image per camera button of a case. getThumbnails
 * waits two seconds on a worker thread, picks the pictures folder, and posts setThumbnails to a
 * Handler bound to the calling thread, so the view work happens there. setThumbnails looks up each
 * button's geolog image row and shows a 175 by 175 resized copy of that file. If the button has no
 * image row, it shows a placeholder instead.
 */
package com.britelio.vinspection.camera;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.britelio.cramat_lib.camera.CameraButtons;
import com.britelio.cramat_lib.db.DBGeolog;
import com.britelio.cramat_lib.library.ResizeImage;
import com.britelio.vinspection.R;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraThumbnails {

    private Activity activity;

    public CameraThumbnails(Activity mActivity){
        activity = mActivity;
    }

    public void getThumbnails(final String masterId){

        // new Handler() binds to the looper of the thread calling getThumbnails, so the call must
        // come from a thread with a looper, normally the UI thread, for setThumbnails to touch
        // views.
        final Handler handler = new Handler();
        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);

                    final File imagesFolder;
                    // From Android 10 images are looked for in the shared Pictures folder at the
                    // external storage root; older versions use the folder named by the
                    // imagesFolder string resource.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){     // for Android 10 (Q)
                        imagesFolder = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
                    } else{
                        imagesFolder = new File(Environment.getExternalStorageDirectory(), activity.getResources().getString(R.string.imagesFolder));
                    }

                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            setThumbnails(imagesFolder, masterId);
                        }
                    };
                    handler.post(runnable);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        th.start();
    }

    public void setThumbnails(File imagesFolder, String masterId) {

        Cursor cursor = null;
        try {
            DBGeolog dbGeolog = new DBGeolog(activity);
            dbGeolog.open();

            LinearLayout layoutThumbnail = activity.findViewById(R.id.thumbnailLayout);
            // Clears earlier thumbnails so repeated calls do not stack duplicates.
            layoutThumbnail.removeAllViews();

            CameraButtons cameraButtons = new CameraButtons(activity);
            JSONArray jsonArray = cameraButtons.jsonArray(masterId);

            // With no button list the layout is left empty.
            if (jsonArray == null) {
                dbGeolog.close();
                return;
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String buttonId = jsonObject.getString("id");

                    ImageView imageView = new ImageView(activity);
                    // The placeholder stays when the button has no image row.
                    imageView.setImageResource(R.drawable.placeholder);

                    if (cursor != null)
                        cursor.close();
                    cursor = dbGeolog.getImage(masterId, buttonId);
                    if (cursor.moveToFirst()){
                        String imagePath = cursor.getString(cursor.getColumnIndex("imageName"));
                        // The stored imageName is relative to the chosen folder, so the full path
                        // is the folder, then "/", then the name.
                        imagePath = imagesFolder.toString() + "/" + imagePath;
                        ResizeImage resizeImage = new ResizeImage(imagePath, 175, 175, 300);
                        Bitmap bitmap = resizeImage.resize();
                        imageView.setImageBitmap(bitmap);
                    }
                    // An exception while loading or resizing skips this addView, so that button
                    // gets no thumbnail at all rather than a placeholder.
                    layoutThumbnail.addView(imageView);

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e){ }
            }
            dbGeolog.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
    }
}
