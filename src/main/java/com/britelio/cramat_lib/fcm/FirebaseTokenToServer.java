package com.britelio.cramat_lib.fcm;

import android.app.Activity;

import com.britelio.cramat_lib.library.Sessions;
import com.britelio.cramat_lib.library.UserFunctions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Asks Firebase for the current push token and sends it to the server for the session. Where no
 * token can be had (no Firebase configuration, so no FirebaseApp, or the request fails) nothing is
 * sent and the screen goes on.
 */
public class FirebaseTokenToServer {

    private Activity activity;
    private Sessions sessions;

    public FirebaseTokenToServer(Activity activity) {
        this.activity = activity;
        sessions = new Sessions(this.activity);
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (task.isSuccessful() && task.getResult() != null) {
                        sendToken(task.getResult());
                    }
                }
            });
        } catch (IllegalStateException e) {
            // getInstance throws when no FirebaseApp has been initialised.
            e.printStackTrace();
        }
    }

    private void sendToken(final String token) {
        new Thread() {
            public void run() {
                new UserFunctions(activity).registerFCM(token, sessions.loginId, sessions.sessionId);
            }
        }.start();
    }
}
