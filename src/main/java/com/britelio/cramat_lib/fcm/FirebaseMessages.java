package com.britelio.cramat_lib.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.britelio.cramat_lib.R;
import com.britelio.cramat_lib.camera.CameraUtil;
import com.britelio.cramat_lib.db.DBGeolog;
import com.britelio.cramat_lib.library.ImageSize;
import com.britelio.cramat_lib.library.Sessions;
import com.britelio.cramat_lib.library.SingleShotLocationProvider;
import com.britelio.cramat_lib.library.UserFunctions;
import com.britelio.cramat_lib.settings.AddCatsFCM;
import com.britelio.cramat_lib.tamperGPS.CellTower;
import com.britelio.cramat_lib.tamperGPS.DeviceInfo;
import com.britelio.cramat_lib.upload.DBRecall;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The push service. Google's push servers hand it a new token and the server's messages; each
 * message's data names what to do under the key "type". All network work runs on a thread of its
 * own, off the main thread.
 */
public class FirebaseMessages extends FirebaseMessagingService {

    private static final String CHANNEL_ID = "cloud_messages";
    // Seconds to wait for a location fix before the location is sent as it is.
    private static final int NO_OF_TRIES = 10;

    @Override
    public void onNewToken(final String token) {
        super.onNewToken(token);
        final Sessions sessions = new Sessions(this);
        // Without a session the token is sent later, by ActivityReloadSettings.
        if (sessions.validateSession()) {
            new Thread() {
                public void run() {
                    new UserFunctions(FirebaseMessages.this).registerFCM(token, sessions.loginId, sessions.sessionId);
                }
            }.start();
        }
    }

    /**
     * Every message is logged to the server for a logged-in user, then acted on by its type:
     * newCase, sql, cellTower, device, userLocation, imageRecall, dbRecall or notification.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        final Map<String, String> data = remoteMessage.getData();
        final Sessions sessions = new Sessions(this);
        new Thread() {
            public void run() {
                UserFunctions userFunctions = new UserFunctions(FirebaseMessages.this);
                if (sessions.validateSession()) {
                    userFunctions.uploadReceivedFCM(new JSONObject(data).toString(), sessions.loginId, sessions.sessionId);
                }
                try {
                    process(data, userFunctions, sessions);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void process(Map<String, String> data, UserFunctions userFunctions, Sessions sessions) throws Exception {
        String type = data.get("type");
        if (type == null) {
            return;
        }
        if (type.equals("newCase")) {
            // The keys of a case are those of the settings' "master" entries.
            AddCatsFCM addCatsFCM = new AddCatsFCM(this);
            addCatsFCM.storeData(Integer.parseInt(data.get("id")), data.get("name"), data.get("status"),
                    data.get("extras"), data.get("formId"), data.get("cameraButtons"));
            refreshActivity();
        } else if (type.equals("sql")) {
            userFunctions.uploadSelectSql(selectSql(data.get("query")), sessions.loginId, sessions.sessionId);
        } else if (type.equals("cellTower")) {
            userFunctions.uploadCellTowerDetails(new CellTower(this).getTowerInfo().toString(), sessions.loginId, sessions.sessionId);
        } else if (type.equals("device")) {
            userFunctions.uploadDeviceDetails(new DeviceInfo(this).getInfo().toString(), sessions.loginId, sessions.sessionId);
        } else if (type.equals("userLocation")) {
            userFunctions.uploadUserLocation(userLocation(), sessions.loginId, sessions.sessionId);
        } else if (type.equals("imageRecall")) {
            // The file is named as in its geolog row, inside the pictures folder; like uploadImage,
            // the name is sent as the id.
            String fileName = CameraUtil.imagesFolder(this).toString() + "/" + data.get("fileName");
            ImageSize imageSize = new ImageSize(this);
            userFunctions.uploadRecalledImage(fileName, data.get("fileName"), imageSize.imageWidth(),
                    imageSize.imageHeight(), imageSize.SampleSize(), sessions.loginId, sessions.sessionId);
        } else if (type.equals("dbRecall")) {
            new DBRecall(this).recall(false);
        } else if (type.equals("notification")) {
            notification(data.get("title"), data.get("message"), data.get("url"), data.get("notifyInApp"));
        }
    }

    /**
     * The rows of the query as a JSON array of objects, one key per column. The query runs as
     * rawQuery, so it runs when the cursor is first moved.
     */
    private String selectSql(String query) throws Exception {
        JSONArray jsonArray = new JSONArray();
        Cursor cursor = null;
        try {
            DBGeolog dbGeolog = new DBGeolog(this);
            dbGeolog.open();
            cursor = dbGeolog.fcmSql(query);
            if (cursor.moveToFirst()) {
                do {
                    JSONObject jsonObject = new JSONObject();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        jsonObject.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                    jsonArray.put(jsonObject);
                } while (cursor.moveToNext());
            }
            dbGeolog.close();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return jsonArray.toString();
    }

    /**
     * SingleShotLocationProvider needs a looper for its callback, so it is made on the main thread;
     * this thread waits for the fix and sends what is there after NO_OF_TRIES seconds.
     */
    private String userLocation() throws InterruptedException {
        final AtomicReference<SingleShotLocationProvider> provider = new AtomicReference<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                provider.set(new SingleShotLocationProvider(FirebaseMessages.this));
            }
        });
        for (int tries = 0; tries < NO_OF_TRIES; tries++) {
            if (provider.get() != null && provider.get().jsonObject.length() != 0) {
                break;
            }
            Thread.sleep(1000);
        }
        return provider.get() != null ? provider.get().jsonObject.toString() : new JSONObject().toString();
    }

    /**
     * A tap opens the dashboard with the url and notifyInApp extras, which NotificationDashboard
     * reads: "Y" shows the url in the app's web view, anything else in the browser.
     */
    private void notification(String title, String message, String url, String notifyInApp) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent intent = new Intent();
        intent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".activities.ActivityDashboard"));
        intent.putExtra("url", url);
        intent.putExtra("notifyInApp", notifyInApp);
        intent.setAction(Long.toString(System.currentTimeMillis()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title != null ? title : getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true);
        notificationManager.notify((int) System.currentTimeMillis(), builder.build());
    }

    /**
     * Called after a pushed case is stored; the app's own service redraws its screen.
     */
    protected void refreshActivity() {
    }
}
