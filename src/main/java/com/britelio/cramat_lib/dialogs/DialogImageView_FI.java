package com.britelio.cramat_lib.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.britelio.cramat_lib.db.DBGeolog;
import com.britelio.cramat_lib.list.LazyAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the pictures of a case, read from its temp geolog rows, as a list of ResizeImage
 * thumbnails (LazyAdapter's ActivityChildDashboard rows).
 */
public class DialogImageView_FI {

    private Activity activity;
    private ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();

    public DialogImageView_FI(Activity activity) {
        this.activity = activity;
    }

    public void getData(String masterId) {
        Cursor cursor = null;
        try {
            DBGeolog dbGeolog = new DBGeolog(activity);
            dbGeolog.open();
            cursor = dbGeolog.selectTempRecords(masterId);
            if (cursor.moveToFirst()) {
                do {
                    String lat = cursor.getString(cursor.getColumnIndex("lat"));
                    String lon = cursor.getString(cursor.getColumnIndex("lon"));
                    String accuracy = cursor.getString(cursor.getColumnIndex("accuracy"));

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("id", cursor.getString(cursor.getColumnIndex("_id")));
                    map.put("filename", cursor.getString(cursor.getColumnIndex("imageName")));
                    map.put("lat", lat);
                    map.put("lon", lon);
                    map.put("accuracy", accuracy);
                    map.put("description", "Lat=" + lat + " Lon=" + lon + " Accuracy=" + accuracy);
                    map.put("timeStamp", cursor.getString(cursor.getColumnIndex("capturedTimeStamp")));
                    listData.add(map);
                } while (cursor.moveToNext());
            }
            dbGeolog.close();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public void alertDialogBox() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Pictures");

        if (listData.size() == 0) {
            builder.setMessage("No pictures taken yet");
        } else {
            ListView listView = new ListView(activity);
            listView.setAdapter(new LazyAdapter(activity, listData));
            builder.setView(listView);
        }

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
