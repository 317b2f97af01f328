package com.britelio.cramat_lib.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.britelio.cramat_lib.library.Sessions;
import com.britelio.cramat_lib.library.UserFunctions;

import org.json.JSONObject;

/**
 * Sends the app's database file to the server for the session, on a background thread. The
 * drawer footer's "upload diagnostic data" asks for it, and so does a push from the server.
 */
public class DBRecall {

    // The name DBManage opens the database under.
    private static final String DATABASE_NAME = "mapper";

    private Context context;

    public DBRecall(Context context) {
        this.context = context;
    }

    /**
     * isUserRequest: the user asked for it, so a toast tells the outcome.
     */
    public void recall(final boolean isUserRequest) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            public void run() {
                Sessions sessions = new Sessions(context);
                UserFunctions userFunctions = new UserFunctions(context);
                String dbName = context.getDatabasePath(DATABASE_NAME).getPath();

                JSONObject json = userFunctions.uploadRecalledDb(dbName, sessions.loginId, sessions.sessionId);

                final boolean isUploaded = json != null && json.optString("status").equals("success");
                if (isUserRequest) {
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(context, isUploaded ? "Diagnostic data uploaded" : "Diagnostic data upload failed", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }.start();
    }
}
