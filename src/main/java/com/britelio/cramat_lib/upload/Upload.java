package com.britelio.cramat_lib.upload;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.britelio.cramat_lib.camera.CameraUtil;
import com.britelio.cramat_lib.db.DBFormData;
import com.britelio.cramat_lib.db.DBGeolog;
import com.britelio.cramat_lib.library.Sessions;
import com.britelio.cramat_lib.library.UserFunctions;
import com.britelio.cramat_lib.notification.NotificationUpload;
import com.britelio.cramat_lib.notification.NotificationUpload2;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The work starts in the constructor, on a background thread, and only for a valid session: up to
 * UPLOAD_LIMIT pending geolog rows are sent, each with its file and metadata. A row the server
 * answers with "success" becomes "uploaded"; any other outcome leaves it pending for the next run.
 */
public class Upload {

    private Context context;
    private Sessions sessions;
    private UserFunctions userFunctions;

    public Upload(Context context) {
        this.context = context;
        sessions = new Sessions(this.context);
        if (sessions.validateSession()) {
            thread();
        }
    }

    private void thread() {
        new Thread() {
            public void run() {
                userFunctions = new UserFunctions(context);
                ArrayList<HashMap<String, String>> records = pendingRecords();
                for (HashMap<String, String> record : records) {
                    uploadRecord(record);
                }
            }
        }.start();
    }

    /**
     * The rows are read into a list first, so the database is not held open during the uploads.
     * Before the first sync there is no UPLOAD_LIMIT, and 10 rows are taken.
     */
    private ArrayList<HashMap<String, String>> pendingRecords() {
        ArrayList<HashMap<String, String>> records = new ArrayList<>();
        int limit = sessions.uploadLimit != null ? Integer.parseInt(sessions.uploadLimit) : 10;
        Cursor cursor = null;
        try {
            DBGeolog dbGeolog = new DBGeolog(context);
            dbGeolog.open();
            cursor = dbGeolog.selectPendingRecord(limit);
            if (cursor.moveToFirst()) {
                do {
                    HashMap<String, String> record = new HashMap<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        record.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                    records.add(record);
                } while (cursor.moveToNext());
            }
            dbGeolog.close();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return records;
    }

    /**
     * extraData that is empty or a JSON array goes with the multipart upload, which parses it as an
     * array, together with the case's pending survey answers. Any other text can't be parsed there,
     * so that row goes through the form upload, which sends the text as it is.
     */
    private void uploadRecord(HashMap<String, String> record) {
        String masterId = record.get("masterId");
        String imageName = record.get("imageName");
        String extraData = record.get("extraData");
        JSONObject json = null;
        boolean formDataSent = false;

        JSONArray jsonArray = null;
        try {
            jsonArray = (extraData == null || extraData.isEmpty()) ? new JSONArray() : new JSONArray(extraData);
        } catch (JSONException e) {
        }

        if (jsonArray != null) {
            try {
                JSONArray formData = formData(masterId);
                if (formData.length() != 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("formData", formData);
                    jsonArray.put(jsonObject);
                    formDataSent = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // prepareJsonAndUpload hands the file on by its full path; the row keeps only the name
            // inside the pictures folder.
            String image = CameraUtil.imagesFolder(context).toString() + "/" + imageName;

            json = userFunctions.prepareJsonAndUpload(
                    masterId,
                    record.get("lat"),
                    record.get("lon"),
                    record.get("accuracy"),
                    record.get("altitude"),
                    image,
                    imageName,
                    userFunctions.getMimeType(image),
                    record.get("category"),
                    record.get("categoryId"),
                    sessions.loginId,
                    sessions.sessionId,
                    record.get("capturedTimeStamp"),
                    record.get("gpsTimeStamp"),
                    userFunctions.getDateTime(),
                    jsonArray.length() != 0 ? jsonArray.toString() : null,
                    totalPicturesCaptured(masterId)
            );
        } else {
            // uploadImage builds the path from the name itself.
            try {
                json = userFunctions.uploadImage(
                        imageName,
                        record.get("category"),
                        record.get("categoryId"),
                        record.get("description"),
                        record.get("lat"),
                        record.get("lon"),
                        record.get("accuracy"),
                        record.get("altitude"),
                        sessions.loginId,
                        sessions.sessionId,
                        record.get("capturedTimeStamp"),
                        record.get("gpsTimeStamp"),
                        userFunctions.getDateTime(),
                        null,
                        null,
                        null,
                        null,
                        null,
                        extraData
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            if (json != null && json.getString("status").equals("success")) {
                updateRecord(imageName);
                if (formDataSent) {
                    updateFormDataStatus(masterId);
                }
                if (json.has("notificationId")) {
                    notification(json.getString("notificationId"), json.getString("message"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The case's pending survey answers, one object per saved form: {"catId": ..., "json": ...}.
     */
    private JSONArray formData(String masterId) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        Cursor cursor = null;
        try {
            DBFormData dbFormData = new DBFormData(context);
            dbFormData.open();
            cursor = dbFormData.getFormData(masterId);
            if (cursor.moveToFirst()) {
                do {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("catId", cursor.getString(cursor.getColumnIndex("catId")));
                    jsonObject.put("json", cursor.getString(cursor.getColumnIndex("json")));
                    jsonArray.put(jsonObject);
                } while (cursor.moveToNext());
            }
            dbFormData.close();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return jsonArray;
    }

    /**
     * All rows of the case, whatever their status, so the server can tell when a case is complete.
     */
    private String totalPicturesCaptured(String masterId) {
        String total = "0";
        Cursor cursor = null;
        try {
            DBGeolog dbGeolog = new DBGeolog(context);
            dbGeolog.open();
            cursor = dbGeolog.totalPicturesCaptured(masterId);
            if (cursor.moveToFirst()) {
                total = cursor.getString(cursor.getColumnIndex("totalRecords"));
            }
            dbGeolog.close();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return total;
    }

    private void updateRecord(String imageName) {
        DBGeolog dbGeolog = new DBGeolog(context);
        dbGeolog.open();
        dbGeolog.updateRecord(imageName, "uploaded");
        dbGeolog.close();
    }

    /**
     * updateStatus writes through rawQuery, so the update runs only once its cursor is moved.
     */
    private void updateFormDataStatus(String masterId) {
        Cursor cursor = null;
        try {
            DBFormData dbFormData = new DBFormData(context);
            dbFormData.open();
            cursor = dbFormData.updateStatus("uploaded", masterId);
            cursor.moveToFirst();
            dbFormData.close();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    // Notification channels exist from Android 8 (API 26) on.
    private void notification(String notificationId, String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            new NotificationUpload2(context).process(notificationId, message);
        } else {
            new NotificationUpload(context).process(notificationId, message);
        }
    }
}
