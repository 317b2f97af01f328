/*
 * Replaces the message handler's refresh hook with a stored preference flag instead of acting on
 * any screen.
 */
package com.britelio.vinspection.fcm;

import com.britelio.cramat_lib.fcm.FirebaseMessages;
import com.britelio.cramat_lib.library.Sessions;
import com.britelio.vinspection.activities.ActivityDashboard;

public class FirebaseMessagesExtended extends FirebaseMessages{

    public FirebaseMessagesExtended(){}

    @Override
    protected void refreshActivity(){
        // If the dashboard is not marked open, nothing is saved.
        if (ActivityDashboard.isActivityOpen) {
            Sessions session          = new Sessions(this);
            session.SavePreferences("REFRESH_DASHBOARD", "Y");
        }
    }

}
