/*
 * Polls every 5 seconds whether the stored session flag asks for a redraw of the master dashboard;
 * if so, it redraws it and resets the flag to "N". Polling starts in the constructor and continues
 * until stopThread.
 */
package com.britelio.vinspection.dashboard;

import android.app.Activity;
import android.os.Handler;

import com.britelio.cramat_lib.library.Sessions;

public class DashboardRefresh {

    private Activity activity;
    private DashboardMasterExtended dashboardMasterExtended;

    private Handler handler;
    private Thread thread;
    public DashboardRefresh(Activity activity) {
        this.activity = activity;
        thread();
    }

    private void thread() {
        dashboardMasterExtended = new DashboardMasterExtended(activity);

        // Handler() binds to the looper of the thread running the constructor, so the runnable and
        // show() run there; the worker thread only posts the first run.
        handler = new Handler();

        thread = new Thread() {
            int tick = 0;

            public void run() {
                // Checks every 5 seconds whether the dashboard has to be redrawn
                Runnable r = new Runnable() {
                    public void run() {
                        tick++;
                        // A fresh Sessions is created each tick so the flag saved by other code is
                        // read anew.
                        Sessions sessions = new Sessions(activity);
                        if(sessions.refreshDashboard!=null && sessions.refreshDashboard.equals("Y")) {
                            dashboardMasterExtended.show();
                            sessions.SavePreferences("REFRESH_DASHBOARD","N");
                        }
                        // Reschedules itself, which keeps the 5000 ms cycle going.
                        handler.postDelayed(this, 5000);
                    }
                };
                handler.post(r);
            }
        };
        thread.start();
    }

    /**
     * Removes queued messages whose what code is 0 and interrupts the worker thread.
     */
    public void stopThread() {
        handler.removeMessages(0);
        thread.interrupt();
    }
}
