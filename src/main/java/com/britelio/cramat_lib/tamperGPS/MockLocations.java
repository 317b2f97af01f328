/*
 * Reports two signs of location spoofing as "Y"/"N" strings: whether the allow-mock-location
 * setting is on, and whether another installed package requests ACCESS_MOCK_LOCATION.
 * areThereMockPermissionApps rebuilds the shared jsonArray field with one {"appName": package}
 * entry per match, and mockAppsList returns that field. The constructor runs both checks once, so
 * mockAppsList has content before any explicit call.
 */
package com.britelio.cramat_lib.tamperGPS;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MockLocations {

    private Context context;
    /**
     * Written only by areThereMockPermissionApps and read by mockAppsList, so it reflects the most
     * recent scan.
     */
    private JSONArray jsonArray;

    public MockLocations(Context context) {
        this.context = context;
        isMockSettingsON();
        areThereMockPermissionApps();
    }

    // check whether mock location option is ON or not
    public String isMockSettingsON() {

        // "0", or no stored value (newer Android has no such setting), maps to N. Any other
        // stored value maps to Y.
        String setting = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ALLOW_MOCK_LOCATION);
        String isMockLocationON = setting == null || setting.equals("0") ? "N" : "Y";

        return isMockLocationON;
    }

    // check whether there exists apps that has mock permissions
    public String areThereMockPermissionApps() {

        int count = 0;

        // A new array on each call means a repeated scan does not add to earlier results; an array
        // handed out before keeps its old contents.
        jsonArray = new JSONArray();

        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages =
                pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo applicationInfo : packages) {

            try {
                // GET_PERMISSIONS is needed for requestedPermissions to be filled. A package
                // removed between the two calls throws NameNotFoundException and is skipped.
                PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName,
                        PackageManager.GET_PERMISSIONS);

                // Get Permissions
                String[] requestedPermissions = packageInfo.requestedPermissions;

                if (requestedPermissions != null) {

                    for (int i = 0; i < requestedPermissions.length; i++) {

                        // The calling app's own package never counts. A package that lists the
                        // permission more than once adds one entry and one count per listing.
                        if (requestedPermissions[i]
                                .equals("android.permission.ACCESS_MOCK_LOCATION")
                                && !applicationInfo.packageName.equals(context.getPackageName())) {

                            count++;

                            JSONObject object = new JSONObject();
                            object.put("appName", packageInfo.packageName);

                            jsonArray.put(object);
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // "Y" once at least one matching entry was found, otherwise "N".
        String mockLocAppIsFound = count > 0 ? "Y" : "N";

        return mockLocAppIsFound;
    }

    public JSONArray mockAppsList() {
        return jsonArray;
    }
}
