/*
 * Waits for the session's IS_SYNCED flag and then opens the dashboard. The constructor starts a
 * thread that sleeps 2 seconds and posts a check to a Handler on the constructing thread's looper.
 * That check re-posts itself every 5 seconds until the flag is "Y", or until 12 tries have passed
 * with the flag set to something else, in which case it forces the flag to "Y". Then it stops
 * itself, starts ActivityDashboard and finishes the current activity.
 */
package com.britelio.cramat_lib.dashboard;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;

import com.britelio.cramat_lib.library.Sessions;

public class DashboardThread {
    private Thread thread;
    private Handler handler;
    /**
     * With a non-null flag that never becomes "Y", try n runs at 2 + 5(n-1) seconds, so try 12
     * forces the flag at about 57 seconds. With a null flag, tries 1 to 12 re-post and try 13
     * stops without opening the dashboard.
     */
    private int noOfTries = 12;
    private Activity activity;

    public DashboardThread(Activity activity) {
        this.activity = activity;
        thread();
    }

    private void thread() {
        // The no-argument Handler binds to the looper of the thread running the constructor, so
        // the checks run there and not on the background thread.
        handler = new Handler();
        thread = new Thread() {
            // Kept on the thread object, so the count carries over from one posted check to the
            // next.
            int tries = 0;

            @Override
            public void run() {
                try {
                    sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // stopThread during the wait: no check is posted.
                    return;
                }
                final Runnable r = new Runnable() {
                    public void run() {
                        tries++;

                        Sessions sessions = new Sessions(activity);
                        if (sessions.isSynced != null) {
                            if (sessions.isSynced.equals("Y")) {
                                goToDashboardActivity();
                            } else if (tries >= noOfTries) {
                                sessions.SavePreferences("IS_SYNCED", "Y");
                                goToDashboardActivity();
                            } else if (tries <= noOfTries) {
                                handler.postDelayed(this, 5000);
                            }
                        } else {
                            if (tries <= noOfTries) {
                                handler.postDelayed(this, 5000);
                            }
                        }

                    }
                };
                handler.post(r);
            }
        };
        thread.start();
    }

    public void stopThread() {
        handler.removeMessages(0);
        // Interrupting during the 2-second sleep makes run return before any check is posted.
        thread.interrupt();
    }

    private void goToDashboardActivity() {
        stopThread();
        final Intent i = new Intent();
        // The target is the host package name plus ".activities.ActivityDashboard", so that class
        // must exist at that path in the app.
        i.setComponent(new ComponentName(activity.getPackageName(),
                activity.getPackageName() + ".activities.ActivityDashboard"));
        // CLEAR_TOP brings an existing dashboard instance to the front and removes the activities
        // above it.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
        activity.finish();
    }
}
