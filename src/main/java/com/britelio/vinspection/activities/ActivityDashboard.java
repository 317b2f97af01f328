package com.britelio.vinspection.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.britelio.cramat_lib.activities.ActivityBaseNavigation;
import com.britelio.cramat_lib.notification.NotificationDashboard;
import com.britelio.vinspection.R;
import com.britelio.vinspection.dashboard.DashboardCategoriesExtended;
import com.britelio.vinspection.dashboard.DashboardMasterExtended;
import com.britelio.vinspection.dashboard.DashboardRefresh;

/**
 * Main screen: the dashboard message, the cases of a logged-in user and the category grid.
 */
public class ActivityDashboard extends ActivityBaseNavigation {

    /**
     * True while the dashboard is in front. FirebaseMessagesExtended records a refresh only then.
     */
    public static boolean isActivityOpen = false;

    private DashboardRefresh dashboardRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout add_layout = findViewById(R.id.add_layout);
        View child = getLayoutInflater().inflate(R.layout.dashboard, null);
        add_layout.addView(child);

        // Cases exist only for a logged-in user whose data has been synced; show() needs them
        // loaded, so neither it nor the refresh that calls it runs otherwise.
        if (sessions.validateSession() && sessions.isSynced != null && sessions.isSynced.equals("Y")) {
            DashboardMasterExtended dashboardMasterExtended = new DashboardMasterExtended(this);
            dashboardMasterExtended.show();

            // Redraws the cases when a push sets REFRESH_DASHBOARD
            dashboardRefresh = new DashboardRefresh(this);
        }

        // Default categories, or the children of the "action" extra
        DashboardCategoriesExtended dashboardCategoriesExtended = new DashboardCategoriesExtended(this);
        dashboardCategoriesExtended.show();
        dashboardCategoriesExtended.message(R.id.dashboard_message);

        // Opens the page of a push notification the user tapped
        new NotificationDashboard(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityOpen = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityOpen = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dashboardRefresh != null) {
            dashboardRefresh.stopThread();
        }
    }
}
