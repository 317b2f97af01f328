/*
 * Holds the data of the current capture in static fields shared by the camera classes. setVars
 * copies the latest fix from CameraGpsData into lat, lon, accu, alt, the two times and cityId, and
 * stamps capturedDateTime. It also packs mock-location flags, picture and preview sizes, provider,
 * location data, cell towers and a wifi scan into a one-element JSON array string in extraData.
 * Because the fields are static, every reader sees whatever the last setVars call, or other writer
 * of filename and masterId, left there.
 */
package com.britelio.cramat_lib.camera;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.britelio.cramat_lib.R;

import com.britelio.cramat_lib.library.UserFunctions;
import com.britelio.cramat_lib.tamperGPS.CellTower;
import com.britelio.cramat_lib.tamperGPS.Wifi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class CameraUtil {
    private Activity activity;
    /**
     * Static: the last setVars call overwrites these for every reader, whichever instance made it.
     */
    static public float lat, lon, accu, alt;
    static public String gpsDateTime, networkDateTime, capturedDateTime, extraData, filename, masterId, formId, categoryId, category, isSelfie;
    static public int cityId;
    static public String currentCamera;

    public CameraUtil(Activity activity) {
        this.activity = activity;
    }

    /**
     * Where pictures, videos and signatures are stored: the shared Pictures folder from Android 10
     * on, the folder named by the imagesFolder resource before that.
     */
    public static File imagesFolder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        }
        return new File(Environment.getExternalStorageDirectory(), context.getResources().getString(R.string.imagesFolder));
    }

    /**
     * Call this right before a capture; every value is replaced with the current state of
     * cameraGpsData.
     */
    public void setVars(final CameraGpsData cameraGpsData, final String pictureSizes, final String previewSizes) {
        gpsDataOnPictureClicked(cameraGpsData, pictureSizes, previewSizes);
    }

    //-----------------------------------------------------------------------------------------------------------------------
    private void gpsDataOnPictureClicked(final CameraGpsData cameraGpsData, String pictureSizes, String previewSizes) {
        // get all the required data when the button is clicked
        lat = cameraGpsData.lat;
        lon = cameraGpsData.lon;
        accu = cameraGpsData.accu;
        alt = cameraGpsData.alt;
        gpsDateTime = cameraGpsData.gpsDateTime;
        networkDateTime = cameraGpsData.networkDateTime;
        cityId = cameraGpsData.cityId;

        final String locationProvider = cameraGpsData.locationProvider;
        final String isMock = cameraGpsData.isMock;
        final String isMockSettingOn = cameraGpsData.isMockSettingOn;
        final String isAnyMockApp = cameraGpsData.isAnyMockApp;

        final JSONArray jArrayMockList = cameraGpsData.jArrayMockList;
        final JSONArray jArrayLocationData = cameraGpsData.jArrayLocationData;

        // Cell tower and wifi data are collected anew on each call rather than taken from
        // cameraGpsData.
        CellTower cellTower = new CellTower(activity);
        final JSONArray jArrayCellTower = cellTower.getTowerInfo();

        Wifi wifi = new Wifi(activity);
        final JSONArray jArrayWifi = wifi.getWifiInfo();

        UserFunctions userFunctions = new UserFunctions(activity);
        capturedDateTime = userFunctions.getDateTime();

        // Resulting shape: [{"isMock":..., "mockAppList":[...], ..., "wifi":[...]}].
        JSONArray jArrayExtraData = new JSONArray(); // extraData = a new array where all other data will be combined

        JSONObject jObjExtraData = new JSONObject();
        try {
            // With org.json, put with a null value removes the key, so a null flag is simply
            // absent from extraData.
            jObjExtraData.put("isMock", isMock);
            jObjExtraData.put("mockAppList", jArrayMockList);
            jObjExtraData.put("isMockSettingOn", isMockSettingOn);
            jObjExtraData.put("isAnyMockApp", isAnyMockApp);

            jObjExtraData.put("pictureSizes", pictureSizes);
            jObjExtraData.put("previewSizes", previewSizes);

            jObjExtraData.put("locationProvider", locationProvider);

            jObjExtraData.put("locationData", jArrayLocationData);
            jObjExtraData.put("cellTower", jArrayCellTower);
            jObjExtraData.put("wifi", jArrayWifi);

            jArrayExtraData.put(jObjExtraData);
            // If any put throws, extraData keeps its value from the previous call, while the GPS
            // fields above are already updated.
            extraData = jArrayExtraData.toString();

        } catch (JSONException e) {
        }

    }
}
